package de.cyverix.app.tracking.widget

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import de.cyverix.app.R
import de.cyverix.app.common.widget.MikaTextView
import de.cyverix.app.home.SplashDialogClickListener
import de.cyverix.app.tracking.TrackingGpsService

/**
 * The line that tells whether this device tracks the participant; a tap while tracking asks
 * whether to stop it.
 */
class TrackingStatusLine : MikaTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    companion object {
        /** Stops the tracking when the user confirms */
        @JvmStatic
        fun onDialogClick(statusLine: TrackingStatusLine, dialogInterface: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                statusLine.context.stopService(Intent(statusLine.context, TrackingGpsService::class.java))
                TrackingGpsService.trackingMeetingId = null
                statusLine.update()
            }
        }
    }

    init {
        setOnClickListener {
            if (TrackingGpsService.trackingMeetingId != null) {
                val listener = SplashDialogClickListener(this, 1)
                AlertDialog.Builder(context)
                    .setMessage(R.string.tracking_stop_question)
                    .setPositiveButton(R.string.tracking_stop, listener)
                    .setNegativeButton(R.string.close, listener)
                    .show()
            }
        }
        update()
    }

    fun update() {
        setText(if (TrackingGpsService.trackingMeetingId != null) R.string.tracking_active else R.string.tracking_inactive)
    }
}
