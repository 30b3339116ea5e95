/*
 * Robolectric tests of the application's config loading, text lookup and API client. With a
 * meeting id set, loading fills both the global and the meeting config, and the request carries
 * the expected headers. A loopback socket that never answers shows that a call fails well before
 * its own 30-second limit. Text lookups fall back to the caller's default, and without a meeting
 * only the global config loads.
 */
package de.cyverix.app

import android.util.Base64
import com.squareup.picasso.Picasso
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.NewsModule
import de.cyverix.app.common.dom.SocialModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MikaApplicationTest : StandInTest() {

    @Test
    fun loadsGlobalAndMeetingConfigWithTheApiHeaders() {
        app.meetingId = "citymarathon26"
        assertTrue(io { app.loadConfig() })

        assertTrue(app.hasMultipleMeetings)
        assertEquals("City Marathon 2026", app.getMeetingTitle("citymarathon26"))
        val config = app.meetingConfig!!
        assertEquals(listOf("tracking", "favorites", "leaderboard", "news", "social", "info", "selfie", "rules"), config.global!!.modulesAvailable)
        assertEquals(4, (config.getModuleByName("news") as NewsModule).newsCategories!!.size)
        assertEquals("https://social.example.org/citymarathon", (config.getModuleByName("social") as SocialModule).link)
        assertEquals(api.baseUrl + "assets/star.png", config.global!!.events!!["mar"]!!.getAssetUrl("imgFavorite"))
        // The ARGB literal does not fit in an Int, so it is a Long that toInt converts with the
        // same 32 bits.
        assertEquals(0xFF1A237E.toInt(), config.global!!.events!!["mar"]!!.getColor(0, 0))

        val request = api.requests.last { it.path == "/meetings/citymarathon26/config" }
        assertEquals("skirace-A-1-7e1d50bb-1782", request.headers["User-agent"])
        assertEquals("application/json", request.headers["Content-type"])
        // The header is Basic auth of this string; NO_WRAP keeps Base64 from adding a line break.
        val credentials = "apiVersion=1;apiKey=mika-app-key;:"
        assertEquals("Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP), request.headers["Authorization"])
    }

    @Test
    fun aServerThatNeverAnswersFailsTheCallWithinSeconds() {
        // Port 0 picks a free port; nothing ever accepts or answers, so only a timeout can end the
        // call.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty(MikaApplication.PROPERTY_BASE_URL, "http://${silent.inetAddress.hostAddress}:${silent.localPort}/")
            Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
            val client = ApplicationModule(app).provideApiClient()
            // The client was built while the property named the silent socket; restoring it lets
            // later code reach api again.
            System.setProperty(MikaApplication.PROPERTY_BASE_URL, api.baseUrl)
            // The call's overall limit is raised to 30 s, so a failure in under 20 s must come
            // from the client's own connect or read timeout.
            val call = client.getGlobalConfig("en").apply { timeout().timeout(30, TimeUnit.SECONDS) }
            val started = System.currentTimeMillis()
            assertThrows(SocketTimeoutException::class.java) { io { call.execute() } }
            assertTrue(System.currentTimeMillis() - started < 20_000)
        }
    }

    @Test
    fun meetingTextsFallBackToTheDefaults() {
        app.meetingId = "citymarathon26"
        io { app.loadConfig() }

        assertEquals("Favourites", app.getI18nString("MENU_FAVORITES", ""))
        // The meeting has this text but the default table does not, so the default lookup returns
        // the given empty fallback.
        assertEquals("", app.getDefaultI18nString("MENU_FAVORITES", ""))
        assertEquals("Home", app.getI18nString(I18N.Key.HEADER_TITLE))
        // An unknown key returns the caller's fallback unchanged.
        assertEquals("*** x", app.getI18nString("UNKNOWN", "*** x"))
    }

    @Test
    fun withoutMeetingOnlyTheGlobalConfigLoads() {
        assertTrue(io { app.loadConfig() })
        assertNull(app.meetingConfig)

        app.meetingId = "alpentrail26"
        // resetMeetingId clears an id that was set by hand.
        app.resetMeetingId()
        assertNull(app.meetingId)
    }
}
