package de.cyverix.app.tracking

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import de.cyverix.app.common.AppConstants
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

/** Tracks the logged-in participant's positions */
class TrackingGpsService : LifecycleService() {

    companion object {
        /** The meeting being tracked, null while nothing is tracked */
        var trackingMeetingId: String? = null

        /** The participant being tracked */
        var trackingParticipantId: String? = null

        /** The start of the tracking, which stands for the race's start while tracking */
        var overwriteStartTime: DateTime? = null
    }

    /** Hands the running service to the tracking screen */
    inner class LocalBinder : Binder() {
        val service: TrackingGpsService
            get() = this@TrackingGpsService
    }

    private var audioExperienceEnabled = false

    private var audioFeedbackEnabled = false

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return LocalBinder()
    }

    /** Starts the tracking of the participant and meeting that the intent names */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        trackingMeetingId = intent?.getStringExtra(AppConstants.INTENT_KEY_MEETING_ID)
        trackingParticipantId = intent?.getStringExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID)
        overwriteStartTime = DateTime.now()
        EventBus.getDefault().post("_onNetStart")
        return START_STICKY
    }

    override fun onDestroy() {
        trackingMeetingId = null
        trackingParticipantId = null
        overwriteStartTime = null
        super.onDestroy()
    }

    fun setAudioExperienceEnabled(enabled: Boolean) {
        audioExperienceEnabled = enabled
    }

    fun setAudioFeedbackEnabled(enabled: Boolean) {
        audioFeedbackEnabled = enabled
    }
}
