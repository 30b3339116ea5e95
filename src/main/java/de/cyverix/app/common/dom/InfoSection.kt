package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/**
 * A section of the race info: what [key] shows, its texts (i18n keys), its button's [action], and
 * the race statuses (a comma list) in which it shows.
 */
class InfoSection : Serializable {

    @Expose
    val key: String? = null

    @Expose
    val caption: String? = null

    @Expose
    val text: String? = null

    @Expose
    val buttonText: String? = null

    @Expose
    val action: String? = null

    @Expose
    val img: String = ""

    @Expose
    val raceStatus: String? = null

    @Expose
    val buttonOptions: ButtonOptions? = null

    class ButtonOptions : ConfigElement() {

        @Expose
        val cornerRadius: Int = 0
    }
}
