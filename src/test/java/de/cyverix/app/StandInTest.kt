package de.cyverix.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import com.squareup.picasso.Picasso
import de.cyverix.app.common.data.AppDatabase
import de.cyverix.app.push.AWSUtils
import de.cyverix.stubs.SnsServer
import de.cyverix.stubs.TimingApiServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Base of the tests that run the app against the timing API stand-in on a free loopback port.
 */
abstract class StandInTest {

    protected val app: MikaApplication
        get() = RuntimeEnvironment.getApplication() as MikaApplication

    /** The stand-in's live video stream, which the map's video button opens */
    protected val streamUrl get() = api.baseUrl + "meetings/citymarathon26/video/live.m3u8"

    /** Runs [block] off the main thread, as the app runs its blocking database reads. */
    protected fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Waits up to 10 s for the app's background and main-thread work to make [condition] true. The
     * simulated clock moves with the wait: background loopers (Picasso's dispatcher, ExoPlayer's
     * playback thread) run their delayed messages only when it moves.
     */
    protected fun eventually(condition: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!io(condition)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            check(System.currentTimeMillis() < end) { "condition not reached" }
            Thread.sleep(50)
        }
    }

    /** Runs the main looper until [activity] has started another screen, and returns its intent. */
    protected fun nextStarted(activity: Activity): Intent {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < end) { "no screen started" }
            Thread.sleep(50)
        }
    }

    /** Starts the app at its launcher and follows it to the first screen that it settles on. */
    protected fun startApp(): Activity {
        val splash = Robolectric.buildActivity(de.cyverix.app.home.SplashActivity::class.java).setup().get()
        val intent = nextStarted(splash)
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Starts the app at the stand-in meeting's home, taps the drawer entry [caption] and opens the screen it starts. */
    protected fun openFromDrawer(caption: String): Activity {
        app.meetingId = "citymarathon26"
        val home = startApp() as de.cyverix.app.common.MeetingBaseActivity
        fun shows(view: View): Boolean = (view as? TextView)?.text?.toString() == caption || (view as? ViewGroup)?.children?.any(::shows) == true
        home.navLayout!!.children.first(::shows).performClick()
        val intent = nextStarted(home)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * Each test starts a new application, which sets Picasso's singleton again and must get its
     * own database and repositories.
     */
    @After
    fun resetSingletons() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        AppDatabase.getInstance(app).close()
        AWSUtils.credentialsProvider = null
        for (field in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // the view model factory keeps the first application it was given, with that test's API client
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        for (name in SINGLETONS) {
            Class.forName("de.cyverix.app.common.data.$name").getDeclaredField("instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

    companion object {
        private val SINGLETONS = listOf("AppDatabase", "MeetingPrefsRepository", "FavoritesRepository",
            "SplitResultRepository", "TrackRepository", "PolylineRepository", "PositionRepository",
            "OverlayCategoryRepository", "OverlayRepository", "NotificationsRepository")

        lateinit var api: TimingApiServer
        lateinit var sns: SnsServer

        @BeforeClass
        @JvmStatic
        fun startApi() {
            api = TimingApiServer().start()
            sns = SnsServer().start()
            System.setProperty(MikaApplication.PROPERTY_BASE_URL, api.baseUrl)
            System.setProperty(AWSUtils.PROPERTY_ENDPOINT, sns.url)
        }

        @AfterClass
        @JvmStatic
        fun stopApi() {
            api.stop()
            sns.stop()
            System.clearProperty(MikaApplication.PROPERTY_BASE_URL)
            System.clearProperty(AWSUtils.PROPERTY_ENDPOINT)
        }
    }
}
