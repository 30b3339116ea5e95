/*
 * Opens LeaderboardActivity for meeting citymarathon26 with module name "leaderboard" and checks
 * the ranked rows, the sex and age-group filters, the row click that opens the map, and a failed
 * load. open() stores the RecyclerView in list, and rows() lays out and reads that list, so open()
 * has to run first. choose() clicks a filter entry by its caption. After each open or choice, the
 * tests hand eventually the expected item count before they read rows.
 */
package de.cyverix.app.leaderboard

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.AppConstants
import de.cyverix.app.map.MapHolderActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeaderboardActivityTest : StandInTest() {

    private lateinit var list: RecyclerView

    /**
     * Meeting and config are set before the activity is built, so it starts with both in place.
     * setup() then takes it through create, start and resume.
     */
    private fun open(): LeaderboardActivity {
        app.meetingId = "citymarathon26"
        io { app.loadConfig() }
        val intent = Intent(app, LeaderboardActivity::class.java).putExtra(AppConstants.INTENT_KEY_MODULE_NAME, "leaderboard")
        return Robolectric.buildActivity(LeaderboardActivity::class.java, intent).setup().get().also {
            list = it.findViewById(R.id.leaderboard_list)
        }
    }

    /** Rank, name, difference and time of each row */
    private fun rows(): List<List<String>> {
        // Laying the list out in a 1080 by 5000 area makes the RecyclerView create row views for
        // the rows that fit, which here is all three. Without a layout it has no children and the
        // map below returns an empty list.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { row ->
            val view = list.getChildAt(row)
            // Each row gives its four texts in this order, so rows()[i][1] is the name. An empty
            // diff comes back as an empty string.
            listOf(R.id.list_item_leaderboardimg_left, R.id.list_item_leaderboard_name, R.id.list_item_leaderboard_split_diff,
                R.id.list_item_leaderboard_split_time).map { view.findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * Clicks the TextView child of rowId whose text equals title. first() throws if no child
     * matches, and the cast throws if a child is not a TextView.
     */
    private fun choose(activity: LeaderboardActivity, rowId: Int, title: String) {
        val row = activity.findViewById<ViewGroup>(rowId)
        (0 until row.childCount).map { row.getChildAt(it) as TextView }.first { it.text == title }.performClick()
    }

    @Test
    fun theLeadersOfTheLastSplitShowRankedInTheEventsColours() {
        open()
        eventually { list.adapter!!.itemCount == 3 }
        // Diffs are measured against the leader: 2:56:50 − 2:54:40 = +0:02:10 and 3:03:40 −
        // 2:54:40 = +0:09:00. The leader's own diff is empty.
        assertEquals(listOf(listOf("1", "Ben Kraus", "", "2:54:40"), listOf("2", "Emil Fuchs", "+0:02:10", "2:56:50"),
            listOf("3", "Anna Berg", "+0:09:00", "3:03:40")), rows())
        val first = list.getChildAt(0)
        assertEquals(Color.BLACK, first.findViewById<TextView>(R.id.list_item_leaderboard_name).currentTextColor)
        assertEquals(Color.parseColor("#616161"), first.findViewById<TextView>(R.id.list_item_leaderboard_split_time).currentTextColor)

        first.findViewById<View>(R.id.list_item_leaderboard_center).performClick()
        // The row click starts MapHolderActivity through the list's context, which is the activity
        // itself. 1002 is the id behind Ben Kraus's row.
        val map = shadowOf(list.context as LeaderboardActivity).nextStartedActivity
        assertEquals(MapHolderActivity::class.java.name, map.component!!.className)
        assertEquals("1002", map.getStringExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID))
    }

    @Test
    fun sexAndAgeGroupChangeTheList() {
        val activity = open()
        // Both the list and the age-group row must be filled before choose() can find "Men 40"
        // there.
        eventually { list.adapter!!.itemCount == 3 && activity.findViewById<ViewGroup>(R.id.leaderboard_age_groups).childCount == 5 }

        choose(activity, R.id.leaderboard_sexes, "Women")
        eventually { list.adapter!!.itemCount == 1 }
        assertEquals("Anna Berg", rows()[0][1])

        // Sex goes back to All first, so the age group alone narrows the list to the two men.
        choose(activity, R.id.leaderboard_sexes, "All")
        choose(activity, R.id.leaderboard_age_groups, "Men 40")
        eventually { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Ben Kraus", "Emil Fuchs"), rows().map { it[1] })
    }

    @Test
    fun aFailedCallShowsAnEmptyList() {
        val activity = open()
        eventually { list.adapter!!.itemCount == 3 }

        // Calls the click handler directly, with a tag naming an event id the meeting does not
        // have. The failed load must empty both the list and the splits row.
        LeaderboardActivity.onLeaderboardItemClick(activity, View(activity).apply { tag = Pair("event", "nosuch") })
        eventually { list.adapter!!.itemCount == 0 }
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.leaderboard_splits).childCount)
    }
}
