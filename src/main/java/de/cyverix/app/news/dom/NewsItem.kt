package de.cyverix.app.news.dom

import java.io.Serializable

/** An item of a news feed, or the header of its category when [isCategory] */
class NewsItem @JvmOverloads constructor(val isCategory: Boolean = false, name: String? = null) : Serializable {
    var categoryName: String? = name
    var title: String? = null
    var description: String? = null
    var shortDescription: String? = null
    var fullDescription: String? = null
    var link: String? = null
    var imageUrl: String? = null
    var pubdate: String? = null
    var guId: String? = null
}
