/*
 * Checks the info sections of the tracking screen for different participants, race states and
 * meetings, and the audio experience dialog opened from that screen. openTracking sets the login
 * in the meeting prefs, skips the tutorial and builds TrackingActivity from the drawer's intent.
 * It keeps the screen's TrackingInfoFragment in info, which section and text read from. The audio
 * tests work on files in the app's music directory whose names are the encoded download URLs. They
 * check file sizes, deletion on switching off and retries after a failed download.
 */
package de.cyverix.app.tracking

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Environment
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import fileutil.FileNames
import java.io.File
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.common.widget.MikaButton
import de.cyverix.app.home.HomeActivity
import de.cyverix.app.tracking.fragment.TrackingInfoFragment
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingActivityTest : StandInTest() {

    /**
     * Each openTracking call replaces this field, so section() always reads the screen opened
     * last.
     */
    private lateinit var info: TrackingInfoFragment

    /** Starts the app in [meetingId], logged in as [participantId], and opens the drawer's tracking entry */
    private fun openTracking(meetingId: String, participantId: String): TrackingActivity {
        app.meetingId = meetingId
        val home = startApp() as HomeActivity
        app.meetingPrefs!!.loginId = participantId
        // With showTutorial off, the drawer entry opens TrackingActivity directly.
        app.meetingPrefs!!.showTutorial = false
        val nav = home.navLayout!!
        (0 until nav.childCount).map { nav.getChildAt(it) }.first { texts(it) == listOf("My race") }.performClick()
        val tracking = Robolectric.buildActivity(TrackingActivity::class.java, nextStarted(home)).setup().get()
        info = tracking.supportFragmentManager.findFragmentById(R.id.tracking_fragment_container) as TrackingInfoFragment
        return tracking
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Index 0 is the single child of section 0; an index i from 1 on is child i - 1 of the race
     * info list, so text(4) reads the fourth list entry.
     */
    private fun section(i: Int): View =
        if (i == 0) info.binding.trackingInfoSection0.getChildAt(0) else info.binding.trackingRaceInfoSectionList.getChildAt(i - 1)

    /**
     * Reads the section's content view by default; other ids select its header or its race time
     * view.
     */
    private fun text(i: Int, id: Int = R.id.infoSectionContent) = section(i).findViewById<TextView>(id).text.toString()

    @Test
    fun anActiveRaceShowsItsSectionsInTheChosenUnits() {
        openTracking("citymarathon26", "1003")
        // The fourth entry reading "Half" shows that the race data has arrived.
        eventually { text(4) == "Half" }

        assertEquals("Race time", text(0, R.id.infoSectionHeader))
        eventually { text(0, R.id.infoSectionRaceTimeTextView).let { it.contains(":") && it != "00:00:00" } }
        // Metric values of participant 1003 in sections 1 to 5: pace, speed, distance and two race
        // names.
        assertEquals(listOf("3:48 min/km", "15.86 km/h", "21.09 km", "Half", "Marathon"), (1..5).map { text(it) })
        assertEquals("Good luck!", text(10))
        assertTrue((0..10).all { section(it).visibility == View.VISIBLE })

        SharedPrefsManager.setMetricUnitsEnabled(app, false)
        // The unit change is followed by an "_onNetStart" event on the default EventBus, after
        // which the same sections show imperial values.
        EventBus.getDefault().post("_onNetStart")
        eventually { text(2) == "9.85 mph" }
        assertEquals(listOf("6:06 min/mi", "9.85 mph", "13.10 mi"), (1..3).map { text(it) })
    }

    @Test
    fun sectionsFollowTheRaceStatus() {
        openTracking("citymarathon26", "1001")
        // A finished participant shows the finish time in section 0, and of sections 1, 2, 3 and 6
        // only section 3 stays visible.
        eventually { text(0, R.id.infoSectionHeader) == "Finish time" && text(0, R.id.infoSectionRaceTimeTextView) == "3:03:40" }
        assertEquals(listOf(false, false, true, false), listOf(1, 2, 3, 6).map { section(it).visibility == View.VISIBLE })

        // DNF and DNS participants show their status in place of the race time.
        for ((participant, status) in listOf("1004" to "DNF", "2008" to "DNS")) {
            openTracking("citymarathon26", participant)
            eventually { text(0, R.id.infoSectionRaceTimeTextView) == status }
        }
    }

    @Test
    fun theCountdownRunsUntilTheTrackingBeginsAndTheRaceIsOverAfterItsEnd() {
        // The Joda clock is fixed before the tracking begins so that the countdown header shows;
        // the finally block restores system time even if the assert fails, or the fixed clock
        // would stay in place for the rest of the run.
        DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2026-07-11T05:30:00.000+02:00").millis)
        try {
            // a participant without a stored result keeps the header that the screen starts with
            openTracking("alpentrail26", "3999")
            assertEquals("Tracking begins in", text(0, R.id.infoSectionHeader))
        } finally {
            DateTimeUtils.setCurrentMillisSystem()
        }
        // With the real clock back, the same meeting is past its end.
        openTracking("alpentrail26", "3001")
        eventually { text(0, R.id.infoSectionHeader) == "Tracking is over" }
        assertEquals("Race over", text(0, R.id.infoSectionRaceTimeTextView))
    }

    @Test
    fun theButtonsOpenTheirActionsAndTheSwitchIsStoredForTheMeeting() {
        val tracking = openTracking("citymarathon26", "1003")
        eventually { text(4) == "Half" }

        val outlined = section(6).findViewById<MikaButton>(R.id.infoSectionButton)
        // Section 6's button has a transparent tint for its current state.
        assertEquals(Color.TRANSPARENT, outlined.backgroundTintList!!.getColorForState(outlined.drawableState, -1))
        section(7).findViewById<MikaButton>(R.id.infoSectionButton).performClick()
        val share = nextStarted(tracking)
        assertEquals(Intent.ACTION_VIEW, share.action)
        // Section 7's button opens the participant's result page through a view intent built from
        // the base URL.
        assertEquals("${app.baseURL}meetings/citymarathon26/results/1003", share.dataString)

        section(8).findViewById<SwitchCompat>(R.id.infoSectionSwitch).performClick()
        eventually { InjectorUtils.getMeetingPrefsRepository(app).getPrefsByMeetingId("citymarathon26")?.audioFeedbackEnabled == true }
        // The switch is stored for this meeting only; the other meeting's prefs must not have
        // audio feedback on.
        assertFalse(io { InjectorUtils.getMeetingPrefsRepository(app).getPrefsByMeetingId("alpentrail26")?.audioFeedbackEnabled == true })
    }

    /** Opens the audio experience dialog from the tracking screen's "_audioExperience" button, the feature [on] or off */
    private fun openAudioExperience(on: Boolean = false): DialogFragment {
        val tracking = openTracking("citymarathon26", "1003")
        // The flag is set before section 6's button opens the dialog.
        app.meetingPrefs!!.audioExperienceEnabled = on
        eventually { text(4) == "Half" }
        section(6).findViewById<MikaButton>(R.id.infoSectionButton).performClick()
        eventually { tracking.supportFragmentManager.findFragmentByTag("audioexperience_dialog_fragment") != null }
        return tracking.supportFragmentManager.findFragmentByTag("audioexperience_dialog_fragment") as DialogFragment
    }

    private fun audioFile(name: String) =
        File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "citymarathon26/" + FileNames.encode("${app.baseURL}meetings/citymarathon26/audio/$name"))

    @Test
    fun theAudioExperienceDownloadsTheMissingFilesAndUnlocksWhenComplete() {
        val dialog = openAudioExperience().requireDialog()
        val download = dialog.findViewById<MaterialButton>(R.id.downloadButton)
        val close = dialog.findViewById<MaterialButton>(R.id.closeButton)
        // 5.4 KiB is both missing files together: 2064 + 3440 = 5504 bytes, and 5504 / 1024 ≈ 5.4.
        assertEquals("Download (5.4 KiB)", download.text.toString())
        assertFalse(download.isEnabled)

        // Switching the feature on enables download and disables close until the files are
        // complete.
        dialog.findViewById<CompoundButton>(R.id.switchAudioExperience).performClick()
        assertTrue(download.isEnabled)
        assertFalse(close.isEnabled)
        eventually { InjectorUtils.getMeetingPrefsRepository(app).getPrefsByMeetingId("citymarathon26")?.audioExperienceEnabled == true }

        download.performClick()
        eventually { dialog.findViewById<TextView>(R.id.downloadProgressText).text == "100 %" }
        assertTrue(close.isEnabled)
        assertEquals("Downloaded", download.text.toString())
        // Each file must have exactly the length the download expects: 2064 bytes for 3.aac and
        // 3440 for 5.aac.
        assertEquals(listOf(2064L, 3440L), listOf("3.aac", "5.aac").map { audioFile(it).length() })
    }

    @Test
    fun aFileOfTheWrongSizeIsFetchedAgainAndSwitchingOffDeletesTheFiles() {
        // A 7-byte 5.aac, where 3440 bytes are expected, is removed as soon as the dialog opens.
        audioFile("5.aac").apply { parentFile!!.mkdirs() }.writeText("cut off")
        val dialog = openAudioExperience().requireDialog()
        assertFalse(audioFile("5.aac").exists())

        dialog.findViewById<CompoundButton>(R.id.switchAudioExperience).performClick()
        dialog.findViewById<MaterialButton>(R.id.downloadButton).performClick()
        eventually { audioFile("5.aac").length() == 3440L }

        dialog.findViewById<CompoundButton>(R.id.switchAudioExperience).performClick()
        // Switching off removes the meeting's whole folder and enables close again.
        assertFalse(audioFile("3.aac").parentFile!!.exists())
        assertTrue(dialog.findViewById<MaterialButton>(R.id.closeButton).isEnabled)
    }

    @Test
    fun withTheFeatureOnTheDialogOffersTheMissingFilesAndAgainAfterAFailedDownload() {
        // a file where the meeting's folder belongs makes the download fail
        File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "citymarathon26").writeText("")
        // With the feature already on, download is offered at once and close stays disabled.
        val dialog = openAudioExperience(on = true).requireDialog()
        val download = dialog.findViewById<MaterialButton>(R.id.downloadButton)
        assertTrue(download.isEnabled)
        assertFalse(dialog.findViewById<MaterialButton>(R.id.closeButton).isEnabled)

        download.performClick()
        // The button is disabled while the download runs and enabled again after it fails, and no
        // file is left behind.
        assertFalse(download.isEnabled)
        eventually { download.isEnabled }
        assertFalse(audioFile("3.aac").exists())
    }
}
