/*
 * Exercises the data repositories against the app's database, checking that each write lands in
 * the store and, where it applies, in the application's current meeting prefs. Writes finish in
 * the background, so reads poll with eventually, and each read goes through io because the
 * database calls block. Some tests load the global config first, since favourite pushes depend on
 * it.
 */
package de.cyverix.app.common.data

import de.cyverix.app.StandInTest
import de.cyverix.app.common.dom.PositionData
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.map.dom.OverlayCategory
import de.cyverix.app.map.dom.Overlay
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest : StandInTest() {

    /**
     * Lazy, so the repository is looked up on first use inside a test, from that test's
     * application.
     */
    private val prefs by lazy { InjectorUtils.getMeetingPrefsRepository(app) }

    @Test
    fun loginAndLogoutReachTheStoreAndTheCurrentPrefs() {
        app.meetingId = "citymarathon26"
        io { app.loadConfig() }

        // setLogin changes the in-memory prefs at once, while the stored row follows later; hence
        // the direct check and then the wait.
        prefs.setLogin("citymarathon26", "1001", recordLocator = "BERG-1001")
        assertEquals("1001", app.meetingPrefs!!.loginId)
        eventually { prefs.isLoggedIn("citymarathon26") }

        // Fetching 1001's split results fills in the login's event key and a stored result whose
        // status is F.
        app.requestSplitCalls("1001")
        eventually { prefs.getLoginEventKey("citymarathon26") == "mar" }
        assertEquals("F", io { InjectorUtils.getSplitResultRepository(app).getSplitResultStatic("1001") }!!.status)

        prefs.setLogin("citymarathon26", null)
        assertNull(app.meetingPrefs!!.loginId)
        eventually { !prefs.isLoggedIn("citymarathon26") }
        assertNull(io { prefs.getLoginEventKey("citymarathon26") })
    }

    @Test
    fun aNewsAnswerForAnotherMeetingIsStoredOnlyThere() {
        app.meetingId = "citymarathon26"
        io { app.loadConfig() }
        // Disabling the tutorial creates a prefs row for alpentrail26; the wait also covers the
        // row for the current meeting.
        prefs.disableTutorial("alpentrail26")
        eventually { prefs.getPrefsByMeetingId("alpentrail26") != null && prefs.getPrefsByMeetingId("citymarathon26") != null }

        prefs.setNewsPush("alpentrail26", "news", true)
        eventually { prefs.getPrefsByMeetingId("alpentrail26")?.newsPushes?.get("news") == true }
        // The news flag set for the other meeting touches neither the current prefs in memory nor
        // their stored row.
        assertTrue(app.meetingPrefs!!.newsPushes!!.isEmpty())
        assertTrue(io { prefs.getPrefsByMeetingId("citymarathon26") }!!.newsPushes!!.isEmpty())
    }

    @Test
    fun tutorialAndFavoritesPushFollowTheirRules() {
        // Enabling the tutorial for a meeting that has no row stores nothing, as the null read
        // below shows, while disabling it creates the row.
        prefs.enableTutorial("alpentrail26")
        prefs.disableTutorial("citymarathon26")
        eventually { prefs.getPrefsByMeetingId("citymarathon26")?.showTutorial == false }
        assertNull(io { prefs.getPrefsByMeetingId("alpentrail26") })
        prefs.enableTutorial("citymarathon26")
        eventually { prefs.getPrefsByMeetingId("citymarathon26")?.showTutorial == true }

        // push is enabled only by the loaded global config
        prefs.setFavoritesPush("citymarathon26", true)
        // A flag that stays unchanged can't be awaited, so a fixed 200 ms gives the write time to
        // happen before checking that it did not.
        Thread.sleep(200)
        assertFalse(io { prefs.isFavoritePushActive("citymarathon26") })
        io { app.loadConfig() }
        prefs.setFavoritesPush("citymarathon26", true)
        eventually { prefs.isFavoritePushActive("citymarathon26") }
        assertEquals(setOf("citymarathon26"), io { prefs.getAllMeetingIdsWithFavoritePush() })
    }

    @Test
    fun recentMeetingsComeNewestFirstAndDeleteTakesOneOrAll() {
        prefs.store(MeetingPrefData("citymarathon26"))
        prefs.store(MeetingPrefData("alpentrail26"))
        eventually { prefs.getPrefsByMeetingId("alpentrail26") != null && prefs.getPrefsByMeetingId("citymarathon26") != null }
        // alpentrail26 is visited later, so it comes first. A limit of 1 cuts the list to one
        // entry and 0 gives an empty list, while delete(null) further down removes every meeting's
        // prefs.
        prefs.updateLastVisited("citymarathon26", DateTime(2026, 4, 26, 9, 0))
        prefs.updateLastVisited("alpentrail26", DateTime(2026, 7, 11, 7, 0))
        eventually { prefs.getRecentMeetingIds(5) == listOf("alpentrail26", "citymarathon26") }
        assertEquals(listOf("alpentrail26"), io { prefs.getRecentMeetingIds(1) })
        assertEquals(emptyList<String>(), io { prefs.getRecentMeetingIds(0) })

        prefs.delete("alpentrail26")
        eventually { prefs.getRecentMeetingIds(5) == listOf("citymarathon26") }
        prefs.delete(null)
        eventually { prefs.getRecentMeetingIds(5).isEmpty() }
    }

    /**
     * Builds a fix for participant 1001; only the file start time and the latitude differ between
     * the fixes below.
     */
    private fun position(fileStartTime: String, lat: Double) = PositionData("1001", "citymarathon26", lat, 11.5,
        "2026-04-26T09:00:00.000+02:00", 10f, 10f, 0.0, 500.0, fileStartTime, "api_hub")

    @Test
    fun positionsAreUploadedFileByFileWithTheStopMarker() {
        val positions = InjectorUtils.getPositionRepository(app)
        val dao = AppDatabase.getInstance(app).positionDao()
        // Waiting for the count to reach i + 1 after each store keeps the four inserts in order:
        // three fixes in file A, then one in B.
        listOf(position("A", 48.1), position("A", 48.2), position("A", 48.3), position("B", 48.4)).forEachIndexed { i, it ->
            positions.store(it)
            eventually { dao.countDataNotUploaded() == i + 1 }
        }
        positions.setFileMarkerStop("api_hub")
        eventually { dao.getFile("B").single().fileMarker != null }

        // A limit of 2 returns the first two fixes of file A. Without a limit the whole of file A
        // comes back, since once those ids are processed only B's fix is left.
        assertEquals(listOf(48.1, 48.2), io { positions.getUploadListForApiHub(2) }!!.map { it.lat })
        val fileA = io { positions.getUploadListForApiHub() }!!
        // After file A's ids are processed, the next upload list is file B alone, and it carries
        // FILE_MARKER_STOP.
        positions.processUploaded(fileA.map { it.id }, false)
        eventually { positions.getUploadListForApiHub()?.map { it.lat } == listOf(48.4) }
        assertEquals(PositionRepository.FILE_MARKER_STOP, io { positions.getUploadListForApiHub() }!![0].fileMarker)

        positions.processUploaded(io { positions.getUploadListForApiHub() }!!.map { it.id }, true)
        eventually { !positions.containsDataNotUploaded() }
        // Once every fix has been processed, the upload list is null rather than empty.
        assertNull(io { positions.getUploadListForApiHub() })
    }

    @Test
    fun polylinesAreStoredCountedAndReadBack() {
        val polylines = InjectorUtils.getPolylineRepository(app)
        // countBy and getByBlocked match on participant, meeting and the third key, A here; key B
        // finds nothing.
        polylines.insert(PolylineData("1001", "citymarathon26", "A", "n", "n", "l", "_p~iF~ps|U_ulLnnqC"))
        eventually { polylines.countBy("1001", "citymarathon26", "A") == 1 }

        assertEquals("_p~iF~ps|U_ulLnnqC", io { polylines.getByBlocked("1001", "citymarathon26", "A") }!!.encodedPolyline)
        assertNull(io { polylines.getByBlocked("1001", "citymarathon26", "B") })
        assertEquals(listOf(GeoPositionDataTuple("1001", "A", "_p~iF~ps|U_ulLnnqC")),
            io { polylines.getBy("1001", "citymarathon26").first() })
    }

    @Test
    fun aCategoryHoldsSeveralOverlaysThatGoWithIt() {
        val gson = Gson()
        // The category and its overlays are built from JSON with Gson and inserted through the
        // DAOs directly, not through the repositories.
        val category = gson.fromJson("""{"id": "food", "title": "Food", "options": {"sortIndex": 1}}""", OverlayCategory::class.java)
        val db = AppDatabase.getInstance(app)
        io {
            db.overlayCategoryDao().insert(OverlayCategoryData(category, "citymarathon26"))
            for (title in listOf("Water 5 km", "Water 10 km")) {
                val overlay = gson.fromJson("""{"title": "$title", "location": {"lat": 48.1, "lng": 11.5}}""", Overlay::class.java)
                db.overlayDao().insert(OverlayData("citymarathon26", "food", overlay))
            }
        }
        val overlays = InjectorUtils.getOverlayRepository(app)
        // The overlays come back in insert order under the category id food.
        assertEquals(listOf("Water 5 km", "Water 10 km"), io { overlays.getOverlays("food").first() }.map { it.title })

        // Deleting the meeting's categories also empties that category's overlay list.
        InjectorUtils.getOverlayCategoryRepository(app).delete("citymarathon26")
        eventually { overlays.getOverlays("food").first().isEmpty() }
        assertTrue(io { InjectorUtils.getOverlayCategoryRepository(app).getOverlayCategories("citymarathon26").first() }.isEmpty())
    }
}
