/*
 * Lists a news module's feed items under the screen title, and asks once per module whether its
 * news should come as push messages. onCreate resolves the module from its name, sets up the list
 * and starts NewsRssFeedAsyncTask. addNewsItems appends rows to newsList, which onCreate sets, so
 * it can only run after onCreate has passed the module check. onNewsDialogClick stores the push
 * answer, keyed by meeting id and module name.
 */
package de.cyverix.app.news

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Pair
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.squareup.picasso.Picasso
import de.cyverix.app.R
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.dom.NewsCategory
import de.cyverix.app.common.dom.NewsModule
import de.cyverix.app.common.widget.MikaTextView
import de.cyverix.app.news.dom.NewsItem
import de.cyverix.app.news.task.api.NewsRssFeedAsyncTask

/**
 * The news of the module's RSS feeds: each category's title, then its items.
 */
class NewsActivity : MeetingBaseActivity() {

    companion object {
        const val INTENT_KEY_NEWS_ITEM = "newsItem"

        /** Stores the answer to whether the module's news should come as push messages */
        @JvmStatic
        fun onNewsDialogClick(activity: NewsActivity, dialogInterface: DialogInterface, which: Int) {
            // Nothing is stored without a meeting id or module name. Only the positive button
            // counts as yes, so any other button stores false.
            val meetingId = activity.meetingId ?: return
            activity.meetingPrefsRepository.setNewsPush(meetingId, activity.moduleName ?: return, which == DialogInterface.BUTTON_POSITIVE)
        }
    }

    private lateinit var newsList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any layout is set when the name is missing or names no NewsModule, which
        // leaves the screen empty and newsList unset.
        val module = moduleName?.let { meetingConfig?.getModuleByName(it) } as? NewsModule ?: return
        initNavigationDrawer(R.layout.activity_list)
        findViewById<TextView>(R.id.list_title).text = getI18nString(module.captionTile, moduleName ?: "")
        newsList = findViewById(R.id.list_content)
        NewsRssFeedAsyncTask(this, module).execute()

        // asks once, when the module offers news as push messages
        if (module.pushEnabled && mikaApplication.meetingPrefs?.newsPushes?.containsKey(moduleName) != true) {
            AlertDialog.Builder(this)
                .setMessage(R.string.news_push_question)
                .setPositiveButton(R.string.yes, DialogActionClickListener(this, 0))
                .setNegativeButton(R.string.no, DialogActionClickListener(this, 0))
                .show()
        }
    }

    /** Shows the items of one feed, after the ones shown unless [isFirst] */
    fun addNewsItems(isFirst: Boolean, items: List<Pair<NewsItem, NewsCategory>>) {
        // When isFirst is true, keeps the first child and removes all after it, so a reload starts
        // over; otherwise items follow those already shown. For example, with 5 children,
        // removeViews(1, 4) leaves one.
        if (isFirst) newsList.removeViews(1, newsList.childCount - 1)
        items.forEach { (item, _) ->
            if (!item.imageUrl.isNullOrBlank()) {
                newsList.addView(ImageView(this).apply { adjustViewBounds = true; Picasso.with(context).load(item.imageUrl).into(this) })
            }
            newsList.addView(MikaTextView(this).apply {
                if (item.isCategory) {
                    text = item.categoryName
                    textSize = MikaTextView.SIZE_SP_LARGE.toFloat()
                    setTypeface(typeface, Typeface.BOLD)
                } else {
                    // listOfNotNull drops null parts, so an item with only a title and a date
                    // gives two lines. Empty strings are kept and give blank lines.
                    text = listOfNotNull(item.title, item.shortDescription, item.pubdate).joinToString("\n")
                    setOnClickListener {
                        // The whole Serializable item goes under INTENT_KEY_NEWS_ITEM, the key
                        // NewsDetailsActivity reads back.
                        startActivity(Intent(this@NewsActivity, NewsDetailsActivity::class.java).putExtra(INTENT_KEY_NEWS_ITEM, item))
                    }
                }
            })
        }
    }

    /**
     * android.util.Pair has no componentN functions, so these private extensions let the forEach
     * above destructure each pair; the category half is ignored.
     */
    private operator fun <A, B> Pair<A, B>.component1(): A = first
    private operator fun <A, B> Pair<A, B>.component2(): B = second
}
