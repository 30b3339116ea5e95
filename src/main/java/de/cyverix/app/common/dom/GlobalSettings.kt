/*
 * The push switch from the global config; it is null when the JSON omits it.
 */
package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

class GlobalSettings : Serializable {

    @Expose
    val pushEnabled: Boolean? = null
}
