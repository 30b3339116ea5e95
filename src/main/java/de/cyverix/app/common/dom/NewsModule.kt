package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

class NewsModule : MeetingModule() {

    @Expose
    val newsCategories: List<NewsCategory>? = null

    /** Whether the module's news can come as push messages */
    @Expose
    val pushEnabled: Boolean = false
}
