package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/** Tracks of the map that are shown or hidden together */
class TrackGroup : ConfigElement() {

    @Expose
    val tracks: List<String>? = null

    @Expose
    val options: Options = Options()

    @Expose
    val title: String? = null

    @Expose
    val subtitle: String? = null
}
