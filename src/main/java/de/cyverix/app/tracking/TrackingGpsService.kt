package de.cyverix.app.tracking

import androidx.lifecycle.LifecycleService

/** Tracks the logged-in participant's positions */
class TrackingGpsService : LifecycleService() {

    companion object {
        /** The meeting being tracked, null while nothing is tracked */
        var trackingMeetingId: String? = null
    }

    private var audioExperienceEnabled = false

    fun setAudioExperienceEnabled(enabled: Boolean) {
        audioExperienceEnabled = enabled
    }
}
