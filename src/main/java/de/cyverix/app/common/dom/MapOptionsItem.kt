package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** An item of a map options section, such as one map style, with its icons */
class MapOptionsItem : Serializable {

    @Expose
    val key: String? = null

    @Expose
    val caption: String? = null

    @Expose
    val assets: Map<String, String?> = emptyMap()
}
