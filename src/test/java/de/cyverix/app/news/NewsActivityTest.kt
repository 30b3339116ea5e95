/*
 * Drives the news screen, opened from the app drawer under Robolectric, and checks what it shows
 * and what it stores. The first test reads the list's text rows in order and advances the system
 * clock until the image row has a drawable. It then clicks an item and builds the detail activity
 * from the intent the list started. The second test answers the push question, checks the stored
 * meeting prefs and the recorded SNS subscription, and reopens the screen to see that no dialog
 * appears. It then turns the subscription off again from the settings dialog.
 */
package de.cyverix.app.news

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.push.AWSUtils
import de.cyverix.app.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NewsActivityTest : StandInTest() {

    /**
     * Collects the text of the list's direct TextView children only, so image rows are skipped and
     * a position in texts() can differ from the child index in the list.
     */
    private fun texts(list: ViewGroup) = list.children.filterIsInstance<TextView>().map { it.text.toString() }.toList()

    private fun open() = openFromDrawer("News") as NewsActivity

    @Test
    fun feedsShowAsCategoriesAndItemsSkippingBrokenOnesAndItemsOpenTheirPage() {
        val activity = open()
        val list = activity.findViewById<ViewGroup>(R.id.list_content)
        // Seeing the last category's title means the feeds have loaded; the expected list has no
        // row for a broken feed, which is left out.
        eventually { texts(list).contains("Results") }
        assertEquals(listOf("News", "Race news",
            "Start moved to 9:00\nThe start of all races moves to 9:00.\nSat, 25 Apr 2026 18:00:00 +0200",
            "Road closures\nRoads along the course are closed from 8:00 to 15:00.\nFri, 24 Apr 2026 12:00:00 +0200",
            "Results", "Course record in the half\nGustav Horn ran the half marathon in 1:25:20.\nSun, 26 Apr 2026 11:30:00 +0200"),
            texts(list))
        // Picasso hands a loaded image on after a delay on the clock
        eventually { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); (list.getChildAt(2) as ImageView).drawable != null }

        // Child 3 is the first news item: child 2 is the image row that texts() skips, so child 3
        // matches the third string, the item about the start at 9:00.
        list.getChildAt(3).performClick()
        // Under Robolectric the click only records the started intent, so the detail activity is
        // built from that intent here.
        val details = Robolectric.buildActivity(NewsDetailsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val content = details.findViewById<ViewGroup>(R.id.list_content)
        // In the detail list, row 0 holds the item's title alone and row 1 the title with its
        // description.
        eventually { texts(content)[1].startsWith("Start moved to 9:00\n") }
        assertEquals("Start moved to 9:00", texts(content)[0])
    }

    @Test
    fun theNewsPushAnswerIsStoredForTheModule() {
        open()
        // The push dialog is read only after the credentials provider exists.
        eventually { AWSUtils.credentialsProvider != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // After the positive answer, the test expects a true "news" entry in the meeting's
        // newsPushes map and one subscription to that meeting's news topic.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        eventually { InjectorUtils.getMeetingPrefsRepository(app).getPrefsByMeetingId("citymarathon26")?.newsPushes?.get("news") == true }
        eventually { sns.subscriptions.values.map { it.topicArn } == listOf(sns.topics["mika-production-news-news-citymarathon26"]) }

        // a new start loads the stored prefs: the question is not asked again
        ShadowDialog.reset()
        // ShadowDialog.reset clears the latest dialog, so a null result afterwards means this
        // second open showed no dialog.
        open()
        assertNull(ShadowDialog.getLatestDialog())

        // No in the push settings
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<View>(R.id.settings_push).performClick()
        eventually { ShadowDialog.getLatestDialog() != null }
        val boxes = ArrayList<View>()
        // findViewsWithText matches by text, and single() then requires exactly one "News" view in
        // the push dialog.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(boxes, "News", View.FIND_VIEWS_WITH_TEXT)
        boxes.single().performClick()
        // Unchecking the box is expected to remove the subscription.
        eventually { sns.subscriptions.isEmpty() }
    }
}
