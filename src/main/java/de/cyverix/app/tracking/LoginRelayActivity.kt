package de.cyverix.app.tracking

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.widget.MikaButton

/** Tells whom the login found and relays to the tracking, through its tutorial the first time */
class LoginRelayActivity : MeetingBaseActivity() {

    companion object {
        const val INTENT_KEY_DISPLAY_NAME = "displayName"

        /** Goes on to the tutorial or the tracking, as the drawer's tracking entry does */
        @JvmStatic
        fun onLoginRelayClick(activity: LoginRelayActivity, v: View) {
            MeetingBaseActivity.onTrackingClick(activity, activity.moduleName!!, v)
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_list)
        findViewById<TextView>(R.id.list_title).text = getString(R.string.login_relay, intent.getStringExtra(INTENT_KEY_DISPLAY_NAME))
        findViewById<LinearLayout>(R.id.list_content).addView(MikaButton(this).apply {
            id = R.id.login_button
            setText(R.string.login_relay_continue)
            setOnClickListener(AudioExperienceClickRouter(9, this@LoginRelayActivity))
        })
        // the participant's own topic goes with the favourites push: asked for while unanswered
        when (mikaApplication.meetingPrefs?.favoritesPush) {
            null -> if (meetingConfig?.global?.favoritePushEnabled == true) showFavoritePushDialog(pushLogin = true)
            true -> notificationsRepository?.subscribeLogin(meetingId!!)
            false -> {}
        }
    }
}
