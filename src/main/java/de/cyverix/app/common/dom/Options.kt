package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** How a map layer starts out and where it is listed */
class Options : Serializable {

    @Expose
    val defaultActive: Boolean = false

    @Expose
    val fixed: Boolean = false

    @Expose
    val sortIndex: Int = 0
}
