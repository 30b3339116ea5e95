/*
 * Drives MapHolderActivity for meeting citymarathon26 under Robolectric, with MapRenderer
 * installed before each test; its maps list supplies the polylines, markers, camera and map type
 * that the helpers read through map. Screens are opened either directly for a participant id or
 * from the leaderboard's first row after the app starts. Every controller goes into screens, so
 * that closeScreens can pause, stop and destroy it. loaded() gates each opening on the loading
 * view, the polyline count and a track id in the view model. reloadFrom() starts a second
 * TimingApiServer with edited data and points the base URL property at it for one pause and
 * resume, then restores the property and stops that server.
 */
package de.cyverix.app.map

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.cyverix.app.MikaApplication
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.home.HomeActivity
import de.cyverix.app.leaderboard.LeaderboardActivity
import de.cyverix.app.map.widget.MapPoiButton
import de.cyverix.app.map.widget.TrackVisibilityButton
import de.cyverix.stubs.MapRenderer
import de.cyverix.stubs.TimingApiServer
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapHolderActivityTest : StandInTest() {

    /**
     * The most recently created map, so after a screen is reopened every helper reads the new
     * screen's map.
     */
    private val map get() = MapRenderer.maps.last()
    /**
     * The two course line colours. Any polyline of another colour counts as a participant track.
     */
    private val courses = listOf(Color.parseColor("#E53935"), Color.parseColor("#1E88E5"))

    /**
     * Every controller opened by the helpers, torn down in closeScreens.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun installMapRenderer() = MapRenderer.install()

    /** Closes the screens, so that none of their loads and collectors outlives the test */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    private fun participantLines() = map.polylines.filter { it.props["Color"] !in courses }
    private fun course(index: Int) = map.polylines.single { it.props["Color"] == courses[index] }
    /**
     * Only these four POI titles count here, so participant and course markers are ignored.
     */
    private fun visiblePois() = visibleMarkers().intersect(setOf("Refreshments 10 km", "Refreshments 20 km", "First aid finish", "Toilets start"))
    /**
     * Titles of the markers whose recorded Visible prop is true.
     */
    private fun visibleMarkers() = map.markers.filter { it.props["Visible"] == true }.map { it.props["Title"] }.toSet()
    /**
     * ViewModelProvider on the activity returns the instance stored for that activity, so the test
     * reads the same view model the screen uses.
     */
    private fun viewModel(activity: MapHolderActivity) = ViewModelProvider(activity)[MapViewModel::class.java]

    /**
     * Builds the map screen for a participant after loading the config, without checking that
     * anything has been drawn yet.
     */
    private fun controller(participantId: String): ActivityController<MapHolderActivity> {
        app.meetingId = "citymarathon26"
        io { app.loadConfig() }
        return Robolectric.buildActivity(MapHolderActivity::class.java,
            Intent(app, MapHolderActivity::class.java).putExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID, participantId)).setup().also { screens.add(it) }
    }

    /** The map of [participantId] once its data, course tracks and track are drawn */
    private fun open(participantId: String) = controller(participantId).get().also { loaded(it) }

    /**
     * A screen counts as loaded when the loading view is gone, exactly lines polylines are drawn
     * and some participant has a track id. The default of 3 is the two courses plus one
     * participant track.
     */
    private fun loaded(activity: MapHolderActivity, lines: Int = 3) = eventually {
        activity.findViewById<View>(R.id.map_loading).visibility == View.GONE && map.polylines.size == lines &&
            viewModel(activity).idParticipantToTrackId.values.any { it != null }
    }

    /** Opens the options sheet and returns its buttons */
    private fun options(activity: MapHolderActivity, count: Int = 7): List<View> {
        activity.findViewById<View>(R.id.map_options_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.supportFragmentManager.findFragmentByTag("poi_menu")!!.requireView().findViewById<ViewGroup>(R.id.sectionList)
        eventually { buttons(list).size == count }
        return buttons(list)
    }

    /** The leaderboard, reached from the app's start through the drawer, with [favorites] stored first */
    private fun leaderboard(vararg favorites: FavoriteData): LeaderboardActivity {
        // Favourites are stored and counted before the app starts, so the screens find them. With
        // no favourites the count to reach is 0.
        app.meetingId = "citymarathon26"
        favorites.forEach { InjectorUtils.getFavoritesRepository(app).storeFavorite(it) }
        eventually { InjectorUtils.getFavoritesRepository(app).countForMeetingId("citymarathon26") == favorites.size }
        val home = startApp() as HomeActivity
        val nav = home.navLayout!!
        (0 until nav.childCount).map { nav.getChildAt(it) }.first { texts(it) == listOf("Leaderboard") }.performClick()
        return Robolectric.buildActivity(LeaderboardActivity::class.java, nextStarted(home)).setup().also { screens.add(it) }.get()
    }

    /** The map that the leaderboard's first row (Ben Kraus) opens, once [lines] tracks are drawn */
    private fun openFirstRow(leaderboard: LeaderboardActivity, lines: Int = 3): ActivityController<MapHolderActivity> {
        val list = leaderboard.findViewById<RecyclerView>(R.id.leaderboard_list)
        eventually { list.adapter!!.itemCount == 3 }
        // Layout makes the RecyclerView create its row views, so that the first row can be
        // clicked.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 5000)
        list.getChildAt(0).findViewById<View>(R.id.list_item_leaderboard_center).performClick()
        // The map screen is registered for teardown before the load check, so it is closed even if
        // that check fails.
        return Robolectric.buildActivity(MapHolderActivity::class.java, nextStarted(leaderboard)).setup()
            .also { screens.add(it); loaded(it.get(), lines) }
    }

    /** Reloads the map data, as leaving and re-entering the map does, from a stand-in serving the data as [change] leaves it, [until] it shows */
    private fun reloadFrom(controller: ActivityController<MapHolderActivity>, until: suspend () -> Boolean, change: JsonObject.() -> Unit) {
        // a load still running would end the loading shown for this one
        eventually { WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get().isEmpty() }
        // The edit is applied to the first meeting object of the loaded data before the server
        // starts.
        val changed = TimingApiServer(TimingApiServer.loadData().apply { this["meetings"].asJsonArray[0].asJsonObject.change() }).start()
        // The app's next load goes to the changed server. The finally block restores the usual URL
        // and stops the server even if until never holds.
        System.setProperty(MikaApplication.PROPERTY_BASE_URL, changed.baseUrl)
        try {
            // Only a pause and resume of the same screen takes place. The activity is not rebuilt,
            // so drawn objects can be compared by identity afterwards.
            controller.pause().resume()
            eventually(until)
        } finally {
            System.setProperty(MikaApplication.PROPERTY_BASE_URL, api.baseUrl)
            changed.stop()
        }
    }

    /** The button of favourite [id], once it shows on the map screen */
    private fun favoriteButton(activity: MapHolderActivity, id: String): View {
        // The button counts as shown once the view model's button for id is attached to the
        // map_favorites container. getValue throws for an unknown id, and !! throws for a null
        // button.
        eventually { viewModel(activity).favoriteButtonMap[id]?.parent === activity.findViewById(R.id.map_favorites) }
        return viewModel(activity).favoriteButtonMap.getValue(id)!!
    }

    /**
     * Flattens the text of every TextView below view, depth first in child order.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * MapPoiButton and TrackVisibilityButton are matched before ViewGroup, so their own children
     * are never searched.
     */
    private fun buttons(view: View): List<View> = when (view) {
        is MapPoiButton, is TrackVisibilityButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * single throws unless exactly one button carries caption, either as POI text or as track
     * title.
     */
    private fun button(buttons: List<View>, caption: String) = buttons.single {
        (it as? MapPoiButton)?.poiButtonText?.text == caption || (it as? TrackVisibilityButton)?.poiButtonTitle?.text == caption
    }

    @Test
    fun aLeaderboardRowOpensTheMapOnTheParticipantWithTrackAndOverlays() {
        // The first row of the leaderboard opens participant 1002, Ben Kraus.
        val activity = openFirstRow(leaderboard()).get()

        assertEquals("Ben Kraus", activity.findViewById<TextView>(R.id.map_athlete_name).text.toString())
        val track = participantLines().single()
        // The track points come in order, and the camera starts on the first of them, 48.146,
        // 11.5905.
        assertEquals(listOf(LatLng(48.146, 11.5905), LatLng(48.141, 11.583), LatLng(48.1372, 11.5756)), track.props["Points"])
        assertEquals(true, track.props["Visible"])
        assertEquals(LatLng(48.146, 11.5905), map.camera.target)
        // First aid finish is the one POI title missing from the visible markers.
        assertEquals(setOf("Ben Kraus", "Marathon", "Refreshments 10 km", "Refreshments 20 km", "Toilets start"), visibleMarkers())
        activity.findViewById<View>(R.id.map_video_button).performClick()
        // The video button passes the stream URL on to the activity it starts.
        assertEquals(streamUrl, nextStarted(activity).getStringExtra(AppConstants.INTENT_KEY_VIDEO_STREAM_URL))
    }

    @Test
    fun onlyTheChangedFileOfATrackIsDrawnAgain() {
        // Participant 1001 needs 4 lines: the two courses and two lines of its own track.
        val controller = controller("1001")
        loaded(controller.get(), 4)
        // older and newer are the two track lines, in drawing order.
        val (older, newer) = participantLines()
        // The reload appends a point to the first participant's track. It counts as done once two
        // track lines remain and neither of them is the former newer instance.
        reloadFrom(controller, { participantLines().size == 2 && participantLines().none { it === newer } }) {
            this["participants"].asJsonArray[0].asJsonObject["track"].asJsonArray.add(JsonParser.parseString("[48.1550, 11.6010, 3000]"))
        }
        // The untouched line is the very same object; only the changed line was drawn again, now
        // with 3 points.
        assertSame(older, participantLines()[0])
        assertEquals(3, (participantLines()[1].props["Points"] as List<*>).size)
    }

    @Test
    fun aPoiCategoryTogglesItsMarkersAndKeepsItsStatus() {
        // Turning Refreshments off hides both refreshment markers, leaving Toilets start.
        button(options(open("1002")), "Refreshments").performClick()
        assertEquals(setOf("Toilets start"), visiblePois())

        // A second screen for the same participant starts with Refreshments still off. Turning
        // First aid on then adds First aid finish.
        val again = open("1002")
        eventually { visiblePois() == setOf("Toilets start") }
        button(options(again), "First aid").performClick()
        assertEquals(setOf("Toilets start", "First aid finish"), visiblePois())
    }

    @Test
    fun withoutMapOptionsTheSheetTogglesThePoiCategoriesAndCloses() {
        // Serves data whose screen_athlete_detail config has an empty map_options array.
        val plain = TimingApiServer(TimingApiServer.loadData().apply {
            this["meetings"].asJsonArray[0].asJsonObject["config"].asJsonObject["global"].asJsonObject["screen_athlete_detail"]
                .asJsonObject.add("map_options", JsonArray())
        }).start()
        System.setProperty(MikaApplication.PROPERTY_BASE_URL, plain.baseUrl)
        try {
            val activity = open("1002")
            activity.findViewById<View>(R.id.map_options_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = activity.supportFragmentManager.findFragmentByTag("poi_menu")!!.requireView()
            // The whole sheet is searched here, rather than its section list with a fixed count.
            eventually { buttons(sheet).isNotEmpty() }
            button(buttons(sheet), "Refreshments").performClick()
            assertEquals(setOf("Toilets start"), visiblePois())
            // Close removes the poi_menu fragment once the looper has run.
            sheet.findViewById<View>(R.id.mapOptionsMenuClose).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(activity.supportFragmentManager.findFragmentByTag("poi_menu"))
        } finally {
            // Restores the shared base URL and stops the extra server, even when an assertion
            // fails.
            System.setProperty(MikaApplication.PROPERTY_BASE_URL, api.baseUrl)
            plain.stop()
        }
    }

    @Test
    fun oneMapStyleIsActiveAtATime() {
        val activity = open("1002")
        val buttons = options(activity)
        button(buttons, "Satellite").performClick()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        // Choosing Terrain after Satellite switches the map type and leaves terrain as the only
        // style key marked active.
        button(buttons, "Terrain").performClick()
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType)
        assertEquals(mapOf("_mapstylenormal" to false, "_mapstylesatellite" to false, "_mapstyleterrain" to true),
            viewModel(activity).activationStatusMap.filterKeys { it.startsWith("_mapstyle") })
    }

    @Test
    fun aTrackGroupHidesItsTracksButOneHoldingParticipantsOfTheMapOnlyTellsSo() {
        val buttons = options(open("1002"))
        // The Marathon course button's bar takes the first course colour.
        assertEquals(courses[0], ((button(buttons, "Marathon course") as TrackVisibilityButton).poiButtonBar.background as ColorDrawable).color)
        button(buttons, "Half marathon course").performClick()
        assertEquals(false, course(1).props["Visible"])
        // The half marathon course, clicked first, is hidden. Marathon course holds participant
        // 1002 of this map, so its click only shows a toast and the course stays visible.
        button(buttons, "Marathon course").performClick()
        assertEquals("1 participant on the map runs this course", ShadowToast.getTextOfLatestToast())
        assertEquals(true, course(0).props["Visible"])
    }

    @Test
    fun aParticipantOfAPremiumEventIsLockedWhileTheStoreSaysUnpaid() {
        // Participant 2001's track is drawn hidden and the premium lock shows.
        val activity = open("2001")
        assertEquals(false, participantLines().single().props["Visible"])
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.map_premium_lock).visibility)
        // Buying through the first in-app item is refused, so the toast appears and the lock
        // stays.
        activity.findViewById<ViewGroup>(R.id.map_iap_list).getChildAt(0).performClick()
        assertEquals(activity.getString(R.string.map_purchase_refused), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.map_premium_lock).visibility)
    }

    @Test
    fun theChosenMapStyleIsThereAgainWhenTheMapIsReopened() {
        val leaderboard = leaderboard()
        // Satellite is chosen on the first map. The second openFirstRow builds a new screen, and
        // map then refers to that screen's map.
        button(options(openFirstRow(leaderboard).get()), "Satellite").performClick()
        openFirstRow(leaderboard)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
    }

    @Test
    fun favoritesShowOnTheFirstOpeningAndTheirButtonsFollowThem() {
        // Five lines: the two courses, Ben's track and the two lines of favourite 1001's track.
        val activity = openFirstRow(leaderboard(FavoriteData("citymarathon26", "1001", "Anna Berg", "AB", null, "mar")), 5).get()
        eventually { "Anna Berg" in visibleMarkers() }
        val follow = activity.findViewById<CompoundButton>(R.id.map_follow_switch)
        // Follow is switched on before the favourite's button is pressed. Pressing it moves the
        // camera to 48.1501, 11.5962, and follow stays checked.
        follow.performClick()
        favoriteButton(activity, "1001").performClick()
        assertEquals(LatLng(48.1501, 11.5962), map.camera.target)
        assertEquals(true, follow.isChecked)
    }

    @Test
    fun whileUnpaidNoMarkerLabelCameraOrOverviewShowsALockedRunnersPosition() {
        // Four lines: the two courses, Ben's track and the single line of favourite 2001.
        val controller = openFirstRow(leaderboard(FavoriteData("citymarathon26", "2001", "Frida Graf", "FG", null, "hm")), 4)
        val ben = LatLng(48.146, 11.5905)
        val locked = LatLng(48.1405, 11.565)
        // The locked favourite is selected first, then the data is reloaded with a new point at
        // locked. Two markers at that position show that the reload has been drawn.
        favoriteButton(controller.get(), "2001").performClick()
        reloadFrom(controller, { map.markers.count { it.props["Position"] == locked } == 2 }) {
            this["participants"].asJsonArray.first { it.asJsonObject["id"].asString == "2001" }.asJsonObject["track"].asJsonArray
                .add(JsonParser.parseString("[48.1405, 11.5650, 1500]"))
        }
        // The camera stays on Ben after the reload, and again after the overview button.
        assertEquals(ben, map.camera.target)
        controller.get().findViewById<View>(R.id.map_overview_button).performClick()
        assertEquals(ben, map.camera.target)
        // Markers may exist at the locked position, but none of them is visible.
        assertEquals(emptyList<Any>(), map.markers.filter { it.props["Position"] == locked && it.props["Visible"] == true })
    }

    @Test
    fun aCategoryTheApiNoLongerListsIsGoneFromTheOptionsSheetAfterAReload() {
        val controller = openFirstRow(leaderboard())
        // The repository's flow of the meeting's overlay categories; first() reads its current
        // list.
        val categories = InjectorUtils.getOverlayCategoryRepository(app).getOverlayCategories("citymarathon26")
        // Removing the medic overlay leaves two categories. The sheet then has 6 buttons, and none
        // of them is titled First aid.
        reloadFrom(controller, { categories.first().size == 2 }) { this["overlays"].asJsonArray.removeAll { it.asJsonObject["id"].asString == "medic" } }
        assertEquals(null, options(controller.get(), 6).firstOrNull { (it as? MapPoiButton)?.poiButtonText?.text == "First aid" })
    }
}
