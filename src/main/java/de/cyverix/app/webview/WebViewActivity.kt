/*
 * Shows the web page of the web-view module named by the screen's module name.
 */
package de.cyverix.app.webview

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import de.cyverix.app.R
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.dom.WebViewModule

/** The web page of a web-view module; links open in the same view */
class WebViewActivity : MeetingBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no module name, no config or no matching WebViewModule, it returns before any
        // layout is set.
        val module = moduleName?.let { meetingConfig?.getModuleByName(it) } as? WebViewModule ?: return
        initNavigationDrawer(R.layout.activity_webview)
        findViewById<WebView>(R.id.webview).apply {
            // A plain WebViewClient keeps links loading inside this view instead of handing them
            // to another app.
            webViewClient = WebViewClient()
            loadUrl(module.url)
        }
    }
}
