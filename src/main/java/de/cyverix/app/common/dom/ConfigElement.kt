package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import de.cyverix.app.common.AppUtils
import java.io.Serializable

/**
 * A part of the config with its colours (CSS strings, picked by index) and its asset URLs (by
 * name).
 */
open class ConfigElement : Serializable {

    @Expose
    val colors: List<String>? = null

    @Expose
    val assets: Map<String, String?>? = null

    fun getColor(index: Int, default: Int): Int = AppUtils.extractColor(colors, index, default)

    fun getAssetUrl(key: String): String? = assets?.get(key)
}
