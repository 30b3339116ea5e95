/*
 * Shows one news item from its intent: the title, the description rendered from HTML, and then the
 * page behind its link once fetched. onCreate fetches the link with the API client on the IO
 * dispatcher and posts the response stream to the content LiveData, which is observed on this
 * activity. onNewsContentLoaded turns such a stream into the text of contentView, replacing the
 * description.
 */
package de.cyverix.app.news

import android.os.Bundle
import android.text.Html
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import de.cyverix.app.R
import de.cyverix.app.audioexperience.LiveDataObserver
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.news.dom.NewsItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.InputStream

/**
 * A news item: its title, then the content behind its link (its description until that is
 * loaded, or when it can't be).
 */
class NewsDetailsActivity : MeetingBaseActivity() {

    companion object {
        @JvmStatic
        fun onNewsContentLoaded(activity: NewsDetailsActivity, content: InputStream) {
            // use closes the stream even if reading fails. The page is decoded as UTF-8 whatever
            // charset it declares.
            val html = content.use { it.readBytes().toString(Charsets.UTF_8) }
            // Converting to a String drops the spans that fromHtml built, leaving plain text; trim
            // cuts the whitespace at both ends.
            activity.contentView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim()
        }
    }

    private lateinit var contentView: TextView

    private val content = MutableLiveData<InputStream>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val item = intent.getSerializableExtra(NewsActivity.INTENT_KEY_NEWS_ITEM) as? NewsItem ?: return
        setContentView(R.layout.activity_list)
        findViewById<TextView>(R.id.list_title).text = item.title
        contentView = TextView(this).apply { text = item.fullDescription?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT) } }
        findViewById<android.widget.LinearLayout>(R.id.list_content).addView(contentView)

        content.observe(this, LiveDataObserver(2, this))
        // Without a link, the description stays as the only content.
        val link = item.link ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // An unsuccessful response or a missing body posts nothing, and exceptions are
                // only logged, so the description stays. postValue is needed because this runs off
                // the main thread.
                mikaApplication.component.apiClient().getResponse(link).execute().takeIf { it.isSuccessful }
                    ?.body()?.let { content.postValue(it.byteStream()) }
            } catch (e: Exception) {
                android.util.Log.w(tag, "Could not load $link", e)
            }
        }
    }
}
