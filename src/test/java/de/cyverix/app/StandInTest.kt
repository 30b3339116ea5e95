package de.cyverix.app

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
import org.robolectric.RuntimeEnvironment

/**
 * Base of the tests that run the app against the timing API stand-in on a free loopback port.
 */
abstract class StandInTest {

    protected val app: MikaApplication
        get() = RuntimeEnvironment.getApplication() as MikaApplication

    /** Runs [block] off the main thread, as the app runs its blocking database reads. */
    protected fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Waits up to 10 s for the app's background work to make [condition] true. */
    protected fun eventually(condition: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!io(condition)) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            Thread.sleep(50)
        }
    }

    /**
     * Each test starts a new application, which sets Picasso's singleton again and must get its
     * own database and repositories.
     */
    @After
    fun resetSingletons() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        AppDatabase.getInstance(app).close()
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
