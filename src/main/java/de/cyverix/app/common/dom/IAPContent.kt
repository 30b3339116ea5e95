package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** Content of a meeting sold in the app, such as the live map; [freeEvents] need no purchase */
class IAPContent : Serializable {

    @Expose
    val sku: String = ""

    @Expose
    val title: String? = null

    @Expose
    val price: String? = null

    @Expose
    val freeEvents: List<String>? = null
}
