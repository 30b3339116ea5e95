package de.cyverix.app.tracking

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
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
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.home.HomeActivity
import de.cyverix.app.tracking.tutorial.TutorialActivity
import de.cyverix.app.tracking.widget.TrackingStatusLine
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

@RunWith(RobolectricTestRunner::class)
class LoginAndGpsTrackingTest : StandInTest() {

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
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theLoginIsCheckedAndLeadsThroughTheTutorialOnceToTracking() {
        app.meetingId = "citymarathon26"
        val home = startApp() as HomeActivity
        val login = trackingEntry(home) as LoginActivity

        login.findViewById<EditText>(R.id.login_code).setText("NOBODY-1")
        login.findViewById<View>(R.id.login_button).performClick()
        eventually { login.findViewById<View>(R.id.login_error).visibility == View.VISIBLE }
        assertNull(app.meetingPrefs!!.loginId)

        login.findViewById<EditText>(R.id.login_code).setText("DIEHL-1003")
        login.findViewById<View>(R.id.login_button).performClick()
        val relay = Robolectric.buildActivity(LoginRelayActivity::class.java, nextStarted(login)).setup().get()
        assertEquals("Logged in as Carl Diehl", relay.findViewById<TextView>(R.id.list_title).text.toString())
        eventually { InjectorUtils.getMeetingPrefsRepository(app).getPrefsByMeetingId("citymarathon26")?.loginId == "1003" }

        relay.findViewById<View>(R.id.login_button).performClick()
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, nextStarted(relay)).setup().get()
        val pager = tutorial.findViewById<ViewPager2>(R.id.tutorial_pager)
        shadowOf(Looper.getMainLooper()).idle()
        tutorial.supportFragmentManager.fragments[0].requireView().findViewById<View>(R.id.tutorial_next).performClick()
        assertEquals(1, pager.currentItem)
        shadowOf(Looper.getMainLooper()).idle()
        tutorial.supportFragmentManager.fragments.last().requireView().findViewById<View>(R.id.tutorial_skip).performClick()
        assertEquals(TrackingActivity::class.java.name, nextStarted(tutorial).component!!.className)
        assertFalse(app.meetingPrefs!!.showTutorial)

        assertTrue(trackingEntry(home) is TrackingActivity)
    }

    @Test
    fun trackingRecordsAndUploadsThePositionsAndStopsWithItsMarker() {
        app.meetingId = "citymarathon26"
        val home = startApp() as HomeActivity
        app.meetingPrefs!!.loginId = "1003"
        app.meetingPrefs!!.showTutorial = false
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val tracking = trackingEntry(home) as TrackingActivity
        val statusLine = tracking.findViewById<TrackingStatusLine>(R.id.tracking_status_line)

        statusLine.performClick()
        confirm()
        val start = shadowOf(app).allStartedServices.last { it.component!!.className == TrackingGpsService::class.java.name }
        val service = Robolectric.buildService(TrackingGpsService::class.java, start).create().startCommand(0, 1)
        assertEquals("citymarathon26", TrackingGpsService.trackingMeetingId)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        for (i in 0..2) {
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.137 + i * 0.001; longitude = 11.575; time = 1_777_000_000_000L + i * 1000; speed = 3f
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        eventually { api.requests.any { it.path == "/meetings/citymarathon26/positions/api_hub" } && !InjectorUtils.getPositionRepository(app).containsDataNotUploaded() }
        val upload = api.requests.filter { it.path == "/meetings/citymarathon26/positions/api_hub" }.joinToString { it.body }
        assertTrue(listOf("48.137", "48.138", "48.139", "tracking_start").all { upload.contains(it) })

        Robolectric.buildActivity(HomeActivity::class.java).setup()
        eventually { api.requests.any { it.path == "/assets/gps-on.png" } }

        statusLine.performClick()
        confirm()
        assertEquals(TrackingGpsService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertNull(TrackingGpsService.trackingMeetingId)
        eventually {
            AppDatabase.getInstance(app).openHelper.readableDatabase.query("SELECT fileMarker FROM geo_positions ORDER BY id DESC LIMIT 1")
                .use { it.moveToFirst() && it.getString(0) == "tracking_stop" }
        }
    }
}
