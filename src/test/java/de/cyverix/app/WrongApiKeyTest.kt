/*
 * Checks what the app does when the API refuses its key: no global config is loaded, and the
 * splash offers to retry or quit. The companion sets a wrong key as a system property before the
 * class runs. The second test then makes the server expect that same key, so a retry succeeds and
 * the next screen opens exactly once.
 */
package de.cyverix.app

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import de.cyverix.app.home.SplashActivity
import de.cyverix.app.meetings.MeetingListActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WrongApiKeyTest : StandInTest() {

    @Test
    fun aRefusedCallLoadsNoConfigAndTheStartOffersToRetry() {
        // loadConfig reports failure and leaves globalConfig null, and a direct call through the
        // API client shows the server answered 401.
        assertFalse(io { app.loadConfig() })
        assertNull(app.globalConfig)
        assertEquals(401, io { app.component.apiClient().getGlobalConfig("en").execute().code() })

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        eventually { ShadowDialog.getLatestDialog() != null }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(splash.getString(R.string.config_error), alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // The negative button quits: once the main looper has run, the splash is finishing.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aRetryShowsOneAlertAndOnceTheKeyIsRightOpensTheNextScreenOnce() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        eventually { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A positive click retries, the retry fails again and shows a second alert; the exact
        // count of 2 rules out a duplicate alert.
        eventually { ShadowDialog.getShownDialogs().size > 1 }
        assertEquals(2, ShadowDialog.getShownDialogs().size)

        val key = api.data["apiKey"]
        api.data.addProperty("apiKey", "wrong") // the stand-in now takes the key the app sends
        try {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // With the key now accepted, the retry starts the meeting list; neither a second start
            // nor a third dialog follows.
            assertEquals(MeetingListActivity::class.java.name, nextStarted(splash).component!!.className)
            assertNull(shadowOf(splash).nextStartedActivity)
            assertEquals(2, ShadowDialog.getShownDialogs().size)
        } finally {
            // Puts the original key back even when an assertion failed, since api is shared by all
            // tests of the class.
            api.data.add("apiKey", key)
        }
    }

    companion object {
        /** The key is read when the application starts, so it is set before. */
        @BeforeClass
        @JvmStatic
        fun useWrongKey() {
            System.setProperty(MikaApplication.PROPERTY_API_KEY, "wrong")
        }

        @AfterClass
        @JvmStatic
        fun useKey() {
            System.clearProperty(MikaApplication.PROPERTY_API_KEY)
        }
    }
}
