/*
 * A text line that shows whether tracking runs and, on a tap, asks whether to start or stop it.
 * The choice rests only on the service's shared meeting id: null shows the start question, any
 * value the stop question. A confirmed start passes the permission and begin-time checks, then
 * starts the service with this screen's meeting, participant and module. The service announces its
 * start on EventBus, and this line, registered while attached, redraws on that message. A
 * confirmed stop ends tracking on the bound service, stops the service and redraws at once.
 */
package de.cyverix.app.tracking.widget

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.cyverix.app.R
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.widget.MikaTextView
import de.cyverix.app.home.SplashDialogClickListener
import de.cyverix.app.map.SwitchClickListener
import de.cyverix.app.news.DialogActionClickListener
import de.cyverix.app.tracking.TrackingActivity
import de.cyverix.app.tracking.TrackingGpsService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime

/**
 * The line that tells whether this device tracks the participant; a tap asks whether to start the
 * tracking, or while tracking whether to stop it.
 */
class TrackingStatusLine : MikaTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    companion object {
        /** Asks whether to start or stop the tracking */
        @JvmStatic
        fun onStatusLineClick(statusLine: TrackingStatusLine, v: android.view.View) {
            val tracking = TrackingGpsService.trackingMeetingId != null
            val builder = AlertDialog.Builder(statusLine.context)
            if (tracking) {
                val listener = DialogActionClickListener(statusLine, 2)
                builder.setMessage(R.string.tracking_stop_question).setPositiveButton(R.string.tracking_stop, listener)
                    .setNegativeButton(R.string.close, listener)
            } else {
                val listener = SplashDialogClickListener(statusLine, 1)
                builder.setMessage(R.string.tracking_start_question).setPositiveButton(R.string.tracking_start, listener)
                    .setNegativeButton(R.string.close, listener)
            }
            builder.show()
        }

        /**
         * Starts the tracking when the user confirms, or shows the countdown while the module's
         * tracking has not begun yet; the location permission is asked for first
         */
        @JvmStatic
        fun onDialogClick(statusLine: TrackingStatusLine, dialogInterface: DialogInterface, which: Int) {
            // Close and any other button do nothing.
            if (which != DialogInterface.BUTTON_POSITIVE) return
            // Requires the line to sit in a TrackingActivity; the cast throws elsewhere.
            val activity = statusLine.context as TrackingActivity
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The start is dropped while the permission is asked for, so the user must tap
                // start again once it is granted.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                return
            }
            val begin = activity.module.startConditions?.trackingBegin
            // Only a begin still in the future blocks the start; with no begin, or one already
            // past, the service starts at once.
            if (begin != null && DateTime(begin).isAfterNow) {
                CountdownDialogFragment.newInstance(DateTime(begin)).show(activity.supportFragmentManager, "countdown")
                return
            }
            // The service reads these extras in onStartCommand.
            activity.startService(
                Intent(activity, TrackingGpsService::class.java)
                    .putExtra(AppConstants.INTENT_KEY_MEETING_ID, activity.meetingId)
                    .putExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID, activity.loginId)
                    .putExtra(TrackingActivity.KEY_TRACKING_MODULE_CONFIG, activity.module)
            )
        }

        /** Stops the tracking when the user confirms; the bound service ends it itself */
        @JvmStatic
        fun onStatusDialogClick(statusLine: TrackingStatusLine, dialogInterface: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                (statusLine.context as TrackingActivity).mService?.stopTracking()
                // With no bound service, stopping it is what ends tracking, since its onDestroy
                // calls stopTracking; with a bound one the call above already did, and this call
                // is then a no-op inside stopTracking.
                statusLine.context.stopService(Intent(statusLine.context, TrackingGpsService::class.java))
                statusLine.update()
                EventBus.getDefault().post("_onManualAbort")
            }
        }
    }

    init {
        setOnClickListener(SwitchClickListener(6, this))
        update()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering only while attached, and unregistering on detach, keeps the bus from holding
        // a line that is off screen.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    /** The service tells the start of the tracking */
    @Subscribe
    fun onMessageEvent(message: String) {
        // Every String posted on the bus arrives here; only the start message leads to a redraw.
        if (message == "_onNetStart") update()
    }

    fun update() {
        // Reads the shared id at call time, so the text stays as it was until the next update.
        setText(if (TrackingGpsService.trackingMeetingId != null) R.string.tracking_active else R.string.tracking_inactive)
    }
}
