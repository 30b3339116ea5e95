/*
 * Runs the leaderboard's background tasks for meeting citymarathon26 by calling doInBackground and
 * onPostExecute directly on the test thread, without executing the tasks. LeaderAsyncTask returns
 * ranked leaders or null. AgeGroupAsyncTask hands its groups and a success flag to two callbacks,
 * and EventSplitsAsyncTask passes the splits it keeps to one callback. The plain Activity is built
 * on first use in each test and serves as the context.
 */
package de.cyverix.app.leaderboard.task.api

import android.app.Activity
import android.os.Looper
import de.cyverix.app.StandInTest
import de.cyverix.app.common.dom.AgeGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeaderboardTasksTest : StandInTest() {

    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Test
    fun leadersLoadRankedThroughTheInjectedClient() {
        val task = LeaderAsyncTask(activity) { }
        assertNotNull(task.apiClient)
        assertNotNull(task.gson)

        // After meeting, event and split come two filters left null, then the paging strings "0"
        // and "20". Leaders come back ordered by split time, so 1002 with 2:54:40 is first.
        val leaders = task.doInBackground("citymarathon26", "mar", "finish", null, null, "0", "20")!!
        assertEquals(listOf("1002", "1005", "1001"), leaders.leaders!!.map { it.idParticipant })
        assertEquals("2:54:40", leaders.leaders!![0].splitTime)
        assertEquals("+0:02:10", leaders.leaders!![1].splitDiff)
    }

    @Test
    fun leadersArePagedAndFilteredAndBadPagingFallsBack() {
        val task = LeaderAsyncTask(activity) { }

        // Filter "M" leaves a page of the two men, while total still reports 3. The page size "x"
        // is not a number, yet a page is still returned.
        val page = task.doInBackground("citymarathon26", "mar", "10km", "M", null, "1", "x")!!
        assertEquals(3, page.total)
        assertEquals(listOf("1002", "1005"), page.leaders!!.map { it.idParticipant })
        // Null event, split and paging give a null result rather than an empty one.
        assertNull(task.doInBackground("citymarathon26", null, null, null, null, null, null))
    }

    @Test
    fun ageGroupsArePublishedPerEvent() {
        val groups = mutableListOf<AgeGroup>()
        var success: Boolean? = null
        val task = AgeGroupAsyncTask(activity, "citymarathon26", listOf("mar", "nope", "hm"),
            { groups.addAll(it) }, { success = it })

        // The main looper is idled before onPostExecute, so anything the background step posted to
        // it runs first.
        val result = task.doInBackground()
        shadowOf(Looper.getMainLooper()).idle()
        task.onPostExecute(result)

        // mar contributes M30, M40, W30 and W40, and hm contributes M30 and W30, in the order of
        // the event list. The unknown event "nope" adds nothing and does not make success false.
        assertEquals(listOf("M30", "M40", "W30", "W40", "M30", "W30"), groups.map { it.key })
        assertTrue(success!!)
    }

    @Test
    fun eventSplitsKeepOnlySplitsWithTimes() {
        var splits: List<String>? = null
        val task = EventSplitsAsyncTask(activity) { configs -> splits = configs.map { it.key } }

        // Filtering mar by W and W40 leaves only the 10km split. An unknown meeting still calls
        // back, with an empty list that replaces the earlier result.
        task.onPostExecute(task.doInBackground("citymarathon26", "mar", "W", "W40"))
        assertEquals(listOf("10km"), splits)
        task.onPostExecute(task.doInBackground("nomeeting", "mar", null, null))
        assertEquals(emptyList<String>(), splits)
    }
}
