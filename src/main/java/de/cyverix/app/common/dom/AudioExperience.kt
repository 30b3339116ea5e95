package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** An audio file of the audio experience: its download link and size in bytes */
class AudioExperience : Serializable {

    @Expose
    val link: String? = null

    @Expose
    val size: Long? = null
}
