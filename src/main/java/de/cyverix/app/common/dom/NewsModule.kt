package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

class NewsModule : MeetingModule() {

    @Expose
    val newsCategories: List<NewsCategory>? = null
}
