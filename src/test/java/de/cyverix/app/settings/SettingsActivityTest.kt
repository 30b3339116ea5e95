/*
 * Checks how the settings screen changes stored preferences and push topic names. The first test
 * opens the environment options by clicking the debug title and picks the STAGE option by its tag.
 * It confirms with the last child and sees the favourite topic name change its prefix. It then
 * saves imperial units and expects the activity to finish. The second test stores one favourite,
 * opens the push dialog and toggles its checkbox on and off, following the subscription in the SNS
 * record.
 */
package de.cyverix.app.settings

import android.view.View
import android.widget.CheckBox
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.util.InjectorUtils
import org.robolectric.shadows.ShadowDialog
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
        val settings = openFromDrawer("Settings") as SettingsActivity
        assertEquals("Environment: PROD", settings.findViewById<android.widget.TextView>(R.id.debug_title).text.toString())
        assertTrue(SharedPrefsManager.areMetricUnitsEnabled(app))
        // The topic name carries the environment, so it changes from the production prefix to the
        // staging prefix once the environment is switched.
        assertEquals("mika-production-favorite-m-1", AWSUtils.getTopicNameForFavorite("m", "1"))

        settings.findViewById<View>(R.id.debug_title).performClick()
        val options = settings.findViewById<ViewGroup>(R.id.debug_options)
        (0 until options.childCount).map { options.getChildAt(it) }.first { it.tag == AppEnvironmentEnum.STAGE }.performClick()
        options.getChildAt(options.childCount - 1).performClick()
        assertEquals(AppEnvironmentEnum.STAGE, SharedPrefsManager.getAppEnvironment(app))
        assertEquals("mika-staging-favorite-m-1", AWSUtils.getTopicNameForFavorite("m", "1"))

        settings.findViewById<View>(R.id.settings_imperial).performClick()
        // Save is expected to store the unit choice and to finish the screen.
        settings.findViewById<View>(R.id.settings_save).performClick()
        assertFalse(SharedPrefsManager.areMetricUnitsEnabled(app))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun thePushChoiceTogglesTheFavoritesSubscription() {
        app.meetingId = "citymarathon26"
        io { app.loadConfig() }
        val favorites = InjectorUtils.getFavoritesRepository(app)
        favorites.storeFavorite(FavoriteData("citymarathon26", "1005", "Emil Fuchs", "EF", null, "mar"))
        // Both the favourite row and the credentials provider must exist before the dialog changes
        // the subscription.
        eventually { favorites.countForMeetingId("citymarathon26") == 1 && AWSUtils.credentialsProvider != null }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.findViewById<View>(R.id.settings_push).performClick()
        eventually { ShadowDialog.getLatestDialog() != null }
        // find returns the first CheckBox in the dialog's view tree, and the next assert requires
        // it to be the favourites box.
        val favoritesBox = (ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup).let { find(it) }
        assertEquals("Favourites", favoritesBox.text.toString())
        favoritesBox.performClick()
        eventually { sns.subscriptions.size == 1 && InjectorUtils.getNotificationsRepository(app).count("citymarathon26") == 1 }
        assertTrue(sns.topics.containsKey("mika-production-favorite-citymarathon26-1005"))

        // A second click unchecks the box and is expected to remove the subscription.
        favoritesBox.performClick()
        eventually { sns.subscriptions.isEmpty() }
    }

    /**
     * Depth-first search for a CheckBox. A leaf that is not a CheckBox throws, runCatching turns
     * that into null, and first() throws NoSuchElementException when no child branch holds a
     * CheckBox, which the calling level catches in turn.
     */
    private fun find(view: View): CheckBox = when (view) {
        is CheckBox -> view
        is ViewGroup -> (0 until view.childCount).mapNotNull { runCatching { find(view.getChildAt(it)) }.getOrNull() }.first()
        else -> throw NoSuchElementException()
    }
}
