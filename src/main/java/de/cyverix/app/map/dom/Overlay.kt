/*
 * Plain data objects for a map point of interest and its location, with each field marked @Expose
 * so Gson includes it; the defaults apply when the JSON leaves a field out.
 */
package de.cyverix.app.map.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** A point of interest of the map */
class Overlay : Serializable {

    @Expose
    val title: String = ""

    @Expose
    val titleShort: String? = null

    @Expose
    val description: String? = null

    @Expose
    val descriptionHtml: String? = null

    @Expose
    val contactUrl: String? = null

    @Expose
    val contactPhone: String? = null

    @Expose
    val location: Location = Location()

    @Expose
    val icons: List<Icon>? = null

    class Location : Serializable {

        @Expose
        val lat: Double = 0.0

        @Expose
        val lng: Double = 0.0
    }
}
