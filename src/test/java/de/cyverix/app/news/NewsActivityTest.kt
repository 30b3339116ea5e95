package de.cyverix.app.news

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import org.junit.Assert.assertEquals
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

    private fun texts(list: ViewGroup) = list.children.filterIsInstance<TextView>().map { it.text.toString() }.toList()

    private fun open() = openFromDrawer("News") as NewsActivity

    @Test
    fun feedsShowAsCategoriesAndItemsSkippingBrokenOnesAndItemsOpenTheirPage() {
        val activity = open()
        val list = activity.findViewById<ViewGroup>(R.id.list_content)
        eventually { texts(list).contains("Results") }
        assertEquals(listOf("News", "Race news",
            "Start moved to 9:00\nThe start of all races moves to 9:00.\nSat, 25 Apr 2026 18:00:00 +0200",
            "Road closures\nRoads along the course are closed from 8:00 to 15:00.\nFri, 24 Apr 2026 12:00:00 +0200",
            "Results", "Course record in the half\nGustav Horn ran the half marathon in 1:25:20.\nSun, 26 Apr 2026 11:30:00 +0200"),
            texts(list))
        // Picasso hands a loaded image on after a delay on the clock
        eventually { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); (list.getChildAt(2) as ImageView).drawable != null }

        list.getChildAt(3).performClick()
        val details = Robolectric.buildActivity(NewsDetailsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val content = details.findViewById<ViewGroup>(R.id.list_content)
        eventually { texts(content)[1].startsWith("Start moved to 9:00\n") }
        assertEquals("Start moved to 9:00", texts(content)[0])
    }

    @Test
    fun theNewsPushAnswerIsStoredForTheModule() {
        open()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        eventually { app.meetingPrefs!!.newsPushes!!["news"] == true }
    }
}
