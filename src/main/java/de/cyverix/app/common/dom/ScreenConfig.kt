package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/** The colours, assets and title of one screen */
class ScreenConfig : ConfigElement() {

    @Expose
    val title: String? = null
}
