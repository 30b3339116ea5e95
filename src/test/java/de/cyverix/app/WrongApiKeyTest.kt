package de.cyverix.app

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import de.cyverix.app.home.SplashActivity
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
        assertFalse(io { app.loadConfig() })
        assertNull(app.globalConfig)
        assertEquals(401, io { app.component.apiClient().getGlobalConfig("en").execute().code() })

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        eventually { ShadowDialog.getLatestDialog() != null }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(splash.getString(R.string.config_error), alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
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
