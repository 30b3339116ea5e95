package de.cyverix.app.settings

import android.view.View
import android.view.ViewGroup
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.AppConstants.AppEnvironmentEnum
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.push.AWSUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : StandInTest() {

    @Test
    fun unitsAreSavedAndTheEnvironmentNamesThePushTopics() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(SharedPrefsManager.areMetricUnitsEnabled(app))
        assertEquals("mika-production-favorite-m-1", AWSUtils.getTopicNameForFavorite("m", "1"))

        settings.findViewById<View>(R.id.debug_title).performClick()
        val options = settings.findViewById<ViewGroup>(R.id.debug_options)
        (0 until options.childCount).map { options.getChildAt(it) }.first { it.tag == AppEnvironmentEnum.STAGE }.performClick()
        options.getChildAt(options.childCount - 1).performClick()
        assertEquals(AppEnvironmentEnum.STAGE, SharedPrefsManager.getAppEnvironment(app))
        assertEquals("mika-staging-favorite-m-1", AWSUtils.getTopicNameForFavorite("m", "1"))

        settings.findViewById<View>(R.id.settings_imperial).performClick()
        settings.findViewById<View>(R.id.settings_save).performClick()
        assertFalse(SharedPrefsManager.areMetricUnitsEnabled(app))
        assertTrue(settings.isFinishing)
    }
}
