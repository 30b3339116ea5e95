package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/** The colours of the map's athlete detail screen and the sections of its map options sheet */
class ScreenAthleteDetail : ConfigElement() {

    @Expose
    val mapOptions: List<MapOptionsSection> = emptyList()
}
