package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/** The tracking screen's race info: its sections in order */
class MyRace : ConfigElement() {

    @Expose
    val infoSection: List<InfoSection>? = null
}
