package de.cyverix.app.meetings

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import de.cyverix.app.R
import de.cyverix.app.common.BaseActivity
import de.cyverix.app.common.widget.MikaButton
import de.cyverix.app.home.SplashActivity

/**
 * The meetings on offer; choosing one makes it the current meeting and loads its config.
 */
class MeetingListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val meetings = globalConfig?.meetings
        if (meetings == null) {
            initConfigReload()
            return
        }
        setContentView(R.layout.activity_list)
        findViewById<TextView>(R.id.list_title).setText(R.string.meetings)
        val list = findViewById<LinearLayout>(R.id.list_content)
        meetings.forEach { meeting ->
            list.addView(MikaButton(this).apply {
                text = meeting.title ?: meeting.id
                setOnClickListener {
                    mikaApplication.meetingId = meeting.id
                    startActivity(Intent(this@MeetingListActivity, SplashActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                    finish()
                }
            })
        }
    }
}
