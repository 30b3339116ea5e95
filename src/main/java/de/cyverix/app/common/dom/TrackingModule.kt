package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** The tracking module: its colours, when tracking may run, and its content (audio files) */
class TrackingModule : MeetingModule() {

    @Expose
    val startConditions: StartConditions? = null

    @Expose
    val content: Content? = null

    class Content : Serializable {

        @Expose
        val audioExperience: List<AudioExperience>? = null
    }
}
