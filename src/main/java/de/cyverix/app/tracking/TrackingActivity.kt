/*
 * Shows the logged-in participant's race under a status line, with tab buttons that swap one
 * fragment in tracking_fragment_container, and binds to TrackingGpsService while the screen
 * exists. onCreate returns early without a config or login, leaving module unset; onDestroy
 * unbinds only when module is set. Each fragment switch, and the destroy, first calls cleanUp on
 * the current TrackingBaseFragment. The login's split result LiveData is observed, and
 * onSplitResultChanged refreshes the status line.
 */
package de.cyverix.app.tracking

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import de.cyverix.app.R
import de.cyverix.app.audioexperience.LiveDataObserver
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.dom.MyRace
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.dom.TrackingModule
import de.cyverix.app.favorites.AdapterItemClickListener
import de.cyverix.app.tracking.fragment.TrackingBaseFragment
import de.cyverix.app.tracking.fragment.TrackingDiffFragment
import de.cyverix.app.tracking.fragment.TrackingInfoFragment
import de.cyverix.app.tracking.fragment.TrackingPredictedFragment
import de.cyverix.app.tracking.fragment.TrackingSplitsFragment
import de.cyverix.app.tracking.widget.TrackingStatusLine

/**
 * The logged-in participant's race: the tracking state line, then the race info, the splits, the
 * forecast or the gaps, one at a time.
 */
class TrackingActivity : MeetingBaseActivity() {

    companion object {
        /**
         * Key names only; none of this code reads them.
         */
        const val KEY_TRACKING_MODULE_CONFIG = "KEY_TRACKING_MODULE_CONFIG"
        const val KEY_TRACKING_MY_RACE_CONFIG = "KEY_TRACKING_MY_RACE_CONFIG"

        /** Shows the part at [position]: race info, splits, forecast or gaps */
        @JvmStatic
        fun onItemClick(activity: TrackingActivity, position: Int, v: View) {
            (activity.supportFragmentManager.findFragmentById(R.id.tracking_fragment_container) as? TrackingBaseFragment)?.cleanUp()
            // Maps the tab index: 0 is info, 1 splits, 2 forecast, and any other index the gaps
            // fragment.
            val part = when (position) {
                // Without a configured race screen, an empty MyRace is passed.
                0 -> TrackingInfoFragment.newInstance(activity.module, activity.meetingConfig?.global?.screenMyRace ?: MyRace())
                1 -> TrackingSplitsFragment()
                2 -> TrackingPredictedFragment()
                else -> TrackingDiffFragment()
            }
            // replace removes the old fragment; cleanUp runs first because replace does not call
            // it.
            activity.supportFragmentManager.beginTransaction().replace(R.id.tracking_fragment_container, part).commit()
        }

        /** The state line follows the participant's result, which may count as started by the tracking */
        @JvmStatic
        fun onSplitResultChanged(activity: TrackingActivity, data: SplitResultData?) {
            // The data is not used; update reads the state itself.
            activity.findViewById<TrackingStatusLine>(R.id.tracking_status_line).update()
        }
    }

    /** The GPS service while this screen is bound to it */
    var mService: TrackingGpsService? = null

    /**
     * Set in onCreate only after the config and login checks, which is why onDestroy tests
     * isInitialized.
     */
    lateinit var module: TrackingModule

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type gives null, leaving the service unset. Both audio flags are
            // false when the meeting prefs or their values are missing.
            mService = (binder as? TrackingGpsService.LocalBinder)?.service?.apply {
                setAudioExperienceEnabled(mikaApplication.meetingPrefs?.audioExperienceEnabled == true)
                setAudioFeedbackEnabled(mikaApplication.meetingPrefs?.audioFeedbackEnabled == true)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Android calls this when the service's process is lost, not on unbind.
            mService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_tracking)
        // Returning here leaves module uninitialised and the service unbound.
        if (missingConfig || loginId.isNullOrBlank()) return
        // Throws if the module name is null or names a module of another type.
        module = meetingConfig!!.getModuleByName(moduleName!!) as TrackingModule
        mikaApplication.requestSplitCalls(loginId!!)
        splitResultRepository.getSplitResult(loginId!!).observe(this, LiveDataObserver(3, this))
        val tabs = findViewById<LinearLayout>(R.id.tracking_tabs)
        // Adds one equal-width button per tab title (width 0, weight 1), passing its index as the
        // position.
        resources.getStringArray(R.array.tracking_tabs).forEachIndexed { position, title ->
            tabs.addView(Button(this).apply {
                text = title
                setOnClickListener(AdapterItemClickListener(position, 1, this@TrackingActivity))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // On recreation the fragment manager restores the part shown, so only a fresh start opens
        // the info part.
        if (savedInstanceState == null) onItemClick(this, 0, tabs)
        // BIND_AUTO_CREATE creates the service if needed. The connection then sets mService.
        bindService(Intent(this, TrackingGpsService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        (supportFragmentManager.findFragmentById(R.id.tracking_fragment_container) as? TrackingBaseFragment)?.cleanUp()
        // Unbinding a connection that was never bound throws IllegalArgumentException, so this
        // runs only when onCreate got as far as bindService.
        if (::module.isInitialized) unbindService(connection)
        super.onDestroy()
    }
}
