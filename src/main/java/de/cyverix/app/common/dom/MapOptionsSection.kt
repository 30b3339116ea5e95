package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/** A row of the map options sheet: POI categories ("_overlays"), track groups ("_trackgroups") or items such as map styles */
class MapOptionsSection : ConfigElement() {

    @Expose
    val type: String = ""

    @Expose
    val caption: String? = null

    @Expose
    val items: List<MapOptionsItem> = emptyList()

    @Expose
    val cornerRadius: Float = 0f

    @Expose
    val borderWidth: Float = 0f
}
