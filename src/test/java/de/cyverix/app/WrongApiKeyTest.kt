package de.cyverix.app

import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WrongApiKeyTest : StandInTest() {

    @Test
    fun aRefusedCallLoadsNoConfig() {
        assertFalse(io { app.loadConfig() })
        assertNull(app.globalConfig)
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
