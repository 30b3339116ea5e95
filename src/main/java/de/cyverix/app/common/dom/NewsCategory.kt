package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** A news category and the URL of its RSS feed */
class NewsCategory : Serializable {

    @Expose
    val title: String? = null

    @Expose
    val url: String = ""

    override fun toString(): String = "NewsCategory(title=$title, url=$url)"
}
