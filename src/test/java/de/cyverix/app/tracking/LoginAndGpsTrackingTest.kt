/*
 * Covers login, the tutorial shown once, and GPS tracking for participant 1003 under Robolectric.
 * Screens are reached through the home drawer's "My race" entry and built from the intents that
 * the previous screen started. startTracking grants the location permission and binds a created
 * TrackingGpsService to the app. It then clicks Start on the status line, confirms and delivers
 * the start command. After that, feed can push simulated locations and uploads reads the sent
 * bodies from the recorded API requests. The tests check the uploads, the stop marker, the stored
 * positions, audio playback and the spoken pace.
 */
package de.cyverix.app.tracking

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.data.AppDatabase
import de.cyverix.app.common.data.MeetingPrefData
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.home.HomeActivity
import de.cyverix.app.tracking.tutorial.TutorialActivity
import de.cyverix.app.tracking.widget.TrackingStatusLine
import fileutil.FileNames
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LoginAndGpsTrackingTest : StandInTest() {

    /**
     * Flattens the text of every TextView below the view, depth first.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the drawer's tracking entry of [home] and follows it to the screen it opens */
    private fun trackingEntry(home: HomeActivity): Any {
        val nav = home.navLayout!!
        (0 until nav.childCount).map { nav.getChildAt(it) }.first { texts(it) == listOf("My race") }.performClick()
        val intent = nextStarted(home)
        // The activity class is read from the started intent, so the same helper returns
        // LoginActivity before login and TrackingActivity once login and tutorial are done.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the positive button before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theLoginIsCheckedAndLeadsThroughTheTutorialOnceToTracking() {
        app.meetingId = "citymarathon26"
        val home = startApp() as HomeActivity
        val login = trackingEntry(home) as LoginActivity

        // An unknown code must show the error view and leave loginId unset.
        login.findViewById<EditText>(R.id.login_code).setText("NOBODY-1")
        login.findViewById<View>(R.id.login_button).performClick()
        eventually { login.findViewById<View>(R.id.login_error).visibility == View.VISIBLE }
        assertNull(app.meetingPrefs!!.loginId)

        login.findViewById<EditText>(R.id.login_code).setText("DIEHL-1003")
        login.findViewById<View>(R.id.login_button).performClick()
        // A valid code leads to the relay screen, and the meeting prefs are then expected to store
        // login id 1003.
        val relay = Robolectric.buildActivity(LoginRelayActivity::class.java, nextStarted(login)).setup().get()
        assertEquals("Logged in as Carl Diehl", relay.findViewById<TextView>(R.id.list_title).text.toString())
        eventually { InjectorUtils.getMeetingPrefsRepository(app).getPrefsByMeetingId("citymarathon26")?.loginId == "1003" }

        relay.findViewById<View>(R.id.login_button).performClick()
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, nextStarted(relay)).setup().get()
        val pager = tutorial.findViewById<ViewPager2>(R.id.tutorial_pager)
        // The pager's fragments exist only after the main looper has run; the same idle is needed
        // after paging, before the last fragment is read.
        shadowOf(Looper.getMainLooper()).idle()
        tutorial.supportFragmentManager.fragments[0].requireView().findViewById<View>(R.id.tutorial_next).performClick()
        assertEquals(1, pager.currentItem)
        shadowOf(Looper.getMainLooper()).idle()
        // Skip on the last page starts TrackingActivity and turns showTutorial off, so the drawer
        // entry later goes straight to tracking.
        tutorial.supportFragmentManager.fragments.last().requireView().findViewById<View>(R.id.tutorial_skip).performClick()
        assertEquals(TrackingActivity::class.java.name, nextStarted(tutorial).component!!.className)
        assertFalse(app.meetingPrefs!!.showTutorial)

        assertTrue(trackingEntry(home) is TrackingActivity)
    }

    /** Opens the tracking screen of participant 1003 (with [prefs]), bound to the GPS service, and taps Start */
    private fun startTracking(prefs: MeetingPrefData.() -> Unit = {}): TrackingActivity {
        app.meetingId = "citymarathon26"
        val home = startApp() as HomeActivity
        // prefs runs on the meeting prefs after login id and tutorial are set, so a test can
        // switch on more flags before the screen opens.
        app.meetingPrefs!!.apply { loginId = "1003"; showTutorial = false }.prefs()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(TrackingGpsService::class.java).create()
        // Bind calls for this component get this service's binder, so the activity talks to the
        // same service instance the test controls.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingGpsService::class.java), service.get().onBind(Intent()))
        val tracking = trackingEntry(home) as TrackingActivity
        tracking.findViewById<View>(R.id.tracking_status_line).performClick()
        confirm()
        // Robolectric does not run started services, so the test finds the recorded start intent
        // for TrackingGpsService and passes it to onStartCommand itself.
        service.withIntent(shadowOf(app).allStartedServices.last { it.component!!.className == TrackingGpsService::class.java.name }).startCommand(0, 1)
        return tracking
    }

    /** Feeds the [i]th position, 556 m north of the one before */
    private fun feed(i: Int) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // For i from 0 to 2 the latitudes are 48.137, 48.142 and 48.147, and the fix times are
            // one second apart; a speed of 3 m/s gives 1000 / 3 ≈ 333 s per km, which is the 5:33
            // min/km the audio test expects.
            latitude = 48.137 + i * 0.005; longitude = 11.575; time = 1_777_000_000_000L + i * 1000; speed = 3f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Advancing the looper by a second lets the posted location callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Joins the bodies of all position uploads, so a contains check covers every batch sent so
     * far.
     */
    private fun uploads() = api.requests.filter { it.path == "/meetings/citymarathon26/positions/api_hub" }.joinToString { it.body }

    @Test
    fun trackingRecordsAndUploadsThePositionsAndStopsWithItsMarker() {
        val statusLine = startTracking().findViewById<TrackingStatusLine>(R.id.tracking_status_line)
        assertEquals("citymarathon26", TrackingGpsService.trackingMeetingId)
        assertEquals("GPS tracking is on", statusLine.text.toString())
        for (i in 0..2) feed(i)
        // The test waits until something has been sent and the repository holds no position that
        // is still waiting for upload.
        eventually { uploads().isNotEmpty() && !InjectorUtils.getPositionRepository(app).containsDataNotUploaded() }
        // The upload must contain the start marker along with all three latitudes.
        assertTrue(listOf("48.137", "48.142", "48.147", "tracking_start").all { uploads().contains(it) })

        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Opening home while tracking runs is expected to request the gps-on image.
        eventually { api.requests.any { it.path == "/assets/gps-on.png" } }

        // the screen keeps the service bound, so Stop ends the tracking in the service
        statusLine.performClick()
        confirm()
        // Stop must lead to a stop request for the service and to a cleared trackingMeetingId.
        assertEquals(TrackingGpsService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(TrackingGpsService.trackingMeetingId)
        // A fourth position is fed after the stop, yet the table keeps three rows while the stop
        // marker is still uploaded.
        feed(3)
        eventually { uploads().contains("tracking_stop") }
        assertEquals(3, AppDatabase.getInstance(app).openHelper.readableDatabase.query("SELECT id FROM geo_positions").use { it.count })
    }

    @Test
    fun withAudioOnTheTrackingPlaysTheDownloadedFilesAndSpeaksThePaceAtEachKilometre() {
        // The file name is the encoded download URL inside the meeting's folder, so the tracking
        // finds this file and plays it without a download.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "citymarathon26/" + FileNames.encode("${app.baseURL}meetings/citymarathon26/audio/3.aac"))
        // 2064 bytes is the length that a downloaded 3.aac is expected to have in the audio dialog
        // tests.
        file.apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2064))
        // Every data source reports a duration of 60,000 ms and no preparation delay to the shadow
        // player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects each created player, so the test can check that there is exactly one and what
        // it plays.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }

        startTracking { audioFeedbackEnabled = true; audioExperienceEnabled = true }
        assertEquals(DataSource.toDataSource(file.path), players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        for (i in 0..2) feed(i)
        // Over positions 0 to 2 exactly one pace announcement is expected.
        assertEquals(listOf("5:33 min/km"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
    }
}
