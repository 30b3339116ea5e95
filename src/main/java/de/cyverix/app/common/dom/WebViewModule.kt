package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/** A module that shows a web page */
class WebViewModule : MeetingModule() {

    @Expose
    val url: String = ""
}
