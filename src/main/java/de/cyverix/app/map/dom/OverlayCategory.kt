package de.cyverix.app.map.dom

import com.google.gson.annotations.Expose
import de.cyverix.app.common.dom.Options
import java.io.Serializable

/** A category of points of interest, such as food or first aid */
class OverlayCategory : Serializable {

    @Expose
    val id: String = ""

    @Expose
    val title: String? = null

    @Expose
    val description: String? = null

    @Expose
    val options: Options = Options()

    @Expose
    val icons: List<Icon>? = null
}
