/*
 * Checks the race time view's text for finished, forced-status, running and countdown cases.
 * raceTime builds a tracking screen for the meeting and attaches a new view to its container.
 * Given a participant, it also waits for that participant's split result before starting the
 * updates, and shown lets the timer tick before reading. The @After clears TrackingGpsService's
 * static tracking fields, so an overridden start time does not carry into the next test.
 */
package de.cyverix.app.common.widget

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.tracking.TrackingActivity
import de.cyverix.app.tracking.TrackingGpsService
import org.joda.time.DateTime
import org.joda.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RaceTimeTextViewTest : StandInTest() {

    private fun raceTime(participantId: String?): RaceTimeTextView {
        app.meetingId = "citymarathon26"
        io { app.loadConfig() }
        val intent = Intent(app, TrackingActivity::class.java).putExtra(AppConstants.INTENT_KEY_MODULE_NAME, "tracking")
        val activity = Robolectric.buildActivity(TrackingActivity::class.java, intent).setup().get()
        val view = RaceTimeTextView(activity)
        activity.findViewById<ViewGroup>(R.id.tracking_fragment_container).addView(view)
        participantId?.let {
            app.requestSplitCalls(it)
            // Updates start only once the result is stored, so the view works from the fetched
            // result.
            eventually { InjectorUtils.getSplitResultRepository(app).getSplitResultStatic(it) != null }
            view.startRaceTimeUpdates(it)
        }
        return view
    }

    /** The text after the timer has ticked */
    private fun shown(view: RaceTimeTextView): String {
        eventually { view.text.isNotEmpty() }
        // Real time passes so that the next tick is due, then idling the main looper runs it.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        return view.text.toString()
    }

    /** The seconds that the view shows */
    private fun seconds(view: RaceTimeTextView) = shown(view).split(":").fold(0L) { sum, part -> sum * 60 + part.toLong() }

    @After
    fun stopTracking() {
        TrackingGpsService.trackingMeetingId = null
        TrackingGpsService.trackingParticipantId = null
        TrackingGpsService.overwriteStartTime = null
    }

    @Test
    fun finishedShowsTheNetTimeAndForcedStatusesTheirTexts() {
        // 1001 shows its net time, 1004 and 2008 show their status texts, and 2011 shows all
        // zeros.
        assertEquals("3:03:40", shown(raceTime("1001")))
        assertEquals("DNF", shown(raceTime("1004")))
        assertEquals("DNS", shown(raceTime("2008")))
        assertEquals("00:00:00", shown(raceTime("2011")))
    }

    @Test
    fun anActiveRaceCountsUpFromTheStartOrTheTrackingStart() {
        val start = DateTime("2026-04-26T09:00:00.000+02:00")
        // seconds turns 3:03:40 into (3 × 60 + 3) × 60 + 40 = 11020. A running race is compared
        // with the time since its start, allowing 5 s either way.
        assertEquals(Duration(start, DateTime()).standardSeconds.toDouble(), seconds(raceTime("1003")).toDouble(), 5.0)

        // Tracking 2011 with a start two hours back makes the view count from that start: 7200 s,
        // give or take 5.
        TrackingGpsService.trackingMeetingId = "citymarathon26"
        TrackingGpsService.trackingParticipantId = "2011"
        TrackingGpsService.overwriteStartTime = DateTime().minusHours(2)
        assertEquals(7200.0, seconds(raceTime("2011")).toDouble(), 5.0)
    }

    @Test
    fun aCountdownCountsDownToItsTarget() {
        val view = raceTime(null)
        view.startCountdown(DateTime().plusMinutes(90))
        // Ninety minutes ahead reads 01:29 once a moment has passed; a target already past shows
        // zeros rather than a negative time.
        assertEquals("01:29", shown(view).take(5))
        view.startCountdown(DateTime().minusMinutes(1))
        assertEquals("00:00:00", shown(view))
    }
}
