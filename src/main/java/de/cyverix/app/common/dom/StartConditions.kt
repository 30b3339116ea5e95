package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import org.joda.time.DateTime
import java.io.Serializable

/** The window in which the tracking of a race runs */
class StartConditions : Serializable {

    @Expose
    val trackingBegin: DateTime? = null

    @Expose
    val trackingEnd: DateTime? = null
}
