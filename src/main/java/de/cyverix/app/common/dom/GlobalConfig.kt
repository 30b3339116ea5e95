package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/**
 * The app's config across meetings: the meetings on offer, the menu screen, the push switch and
 * the default texts.
 */
class GlobalConfig : ConfigElement() {

    @Expose
    val global: GlobalSettings? = null

    @Expose
    val screenMenu: ScreenConfig? = null

    @Expose
    val meetings: List<MeetingInfo>? = null

    @Expose
    val i18n: Map<String, String>? = null
}
