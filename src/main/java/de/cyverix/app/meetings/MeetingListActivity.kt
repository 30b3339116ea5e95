/*
 * Lists the meetings from the global config as buttons, with the recently visited ones first under
 * a headline. If the config has no meetings yet, it asks for a reload and shows nothing. Choosing
 * a meeting stores its id and restarts the app at the splash screen in a new task.
 */
package de.cyverix.app.meetings

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import de.cyverix.app.R
import de.cyverix.app.common.BaseActivity
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.MeetingInfo
import de.cyverix.app.common.widget.MikaButton
import de.cyverix.app.common.widget.MikaTextView
import de.cyverix.app.home.SplashActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The meetings on offer; choosing one makes it the current meeting and loads its config.
 */
class MeetingListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val meetings = globalConfig?.meetings
        // Returning before setContentView leaves the activity without a layout while the reload
        // runs.
        if (meetings == null) {
            initConfigReload()
            return
        }
        setContentView(R.layout.activity_list)
        findViewById<TextView>(R.id.list_title).setText(R.string.meetings)
        val list = findViewById<LinearLayout>(R.id.list_content)
        // the recently visited meetings, newest first, under My events; then the others
        lifecycleScope.launch {
            // The recent ids are read off the main thread, at most as many as there are meetings.
            val recent = withContext(Dispatchers.IO) { meetingPrefsRepository.getRecentMeetingIds(meetings.size) }
            // Recent ids that match no offered meeting are dropped.
            val mine = recent.mapNotNull { id -> meetings.firstOrNull { it.id == id } }
            if (mine.isNotEmpty()) list.addView(MikaTextView(this@MeetingListActivity).apply {
                text = mikaApplication.getDefaultI18nString(I18N.Key.GLOBAL_HEADLINE_MYEVENTS)
            })
            (mine + (meetings - mine.toSet())).forEach { meeting -> addMeeting(list, meeting) }
        }
    }

    private fun addMeeting(list: LinearLayout, meeting: MeetingInfo) {
        list.addView(MikaButton(this).apply {
            // A meeting without a title shows its id.
            text = meeting.title ?: meeting.id
            setOnClickListener {
                mikaApplication.meetingId = meeting.id
                startActivity(Intent(this@MeetingListActivity, SplashActivity::class.java).apply {
                    // The flags clear the old task, so back navigation does not return to a
                    // previous meeting's screens.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                })
                finish()
            }
        })
    }
}
