package de.cyverix.app

import com.squareup.picasso.Picasso
import de.cyverix.stubs.TimingApiServer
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

    /** Each test starts a new application, which sets Picasso's singleton again. */
    @After
    fun resetPicasso() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        lateinit var api: TimingApiServer

        @BeforeClass
        @JvmStatic
        fun startApi() {
            api = TimingApiServer().start()
            System.setProperty(MikaApplication.PROPERTY_BASE_URL, api.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopApi() {
            api.stop()
            System.clearProperty(MikaApplication.PROPERTY_BASE_URL)
        }
    }
}
