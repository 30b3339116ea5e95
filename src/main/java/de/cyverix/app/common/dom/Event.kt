package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/** An event (race) of a meeting, with the colours and assets of its labels */
class Event : ConfigElement() {

    @Expose
    val name: String? = null

    /** The course track that the event's participants run on */
    @Expose
    val idTrack: String? = null

    @Expose
    val eventLabelCornerRadius: Float = 0f

    @Expose
    val eventLabelBorderWidth: Float = 0f
}
