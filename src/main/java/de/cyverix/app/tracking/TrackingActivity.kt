package de.cyverix.app.tracking

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import de.cyverix.app.R
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.tracking.widget.TrackingStatusLine

/** The race of the logged-in participant, titled with its module's caption */
class TrackingActivity : MeetingBaseActivity() {

    /** The GPS service while this screen is bound to it */
    var mService: TrackingGpsService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_list)
        val module = moduleName?.let { meetingConfig?.getModuleByName(it) }
        findViewById<TextView>(R.id.list_title).text = getI18nString(module?.captionTile, moduleName ?: "")
        findViewById<LinearLayout>(R.id.list_content).addView(TrackingStatusLine(this))
    }
}
