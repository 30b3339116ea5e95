/*
 * Serializable data holder for an optional key and URL, both exposed to Gson under those names,
 * with three predefined key constants.
 */
package de.cyverix.app.map.dom

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Icon(
    @Expose @SerializedName("key") val key:String? = null,
    @Expose @SerializedName("url") val url: String? = null
) : Serializable{
    companion object {
        const val KEY_SETTINGS = "settings"
        const val KEY_SETTINGS_ACTIVE = "settings_active"
        const val KEY_MARKER = "marker"
    }
}
