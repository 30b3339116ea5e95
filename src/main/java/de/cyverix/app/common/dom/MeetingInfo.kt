package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** A meeting of the global config's list */
class MeetingInfo : Serializable {

    @Expose
    val id: String = ""

    @Expose
    val title: String? = null
}
