package de.cyverix.app.tracking

import androidx.lifecycle.LifecycleService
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

    private var audioExperienceEnabled = false

    fun setAudioExperienceEnabled(enabled: Boolean) {
        audioExperienceEnabled = enabled
    }
}
