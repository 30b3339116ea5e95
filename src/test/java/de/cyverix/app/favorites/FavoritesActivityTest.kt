/*
 * Tests the favourites screen: rows for followed participants, the paged participant search, swipe
 * actions and the limit of five favourites. open stores the given favourites, waits until the
 * repository counts them all and reaches the screen through the home drawer. row lays a list out
 * tall enough to bind the wanted position and returns its holder. observers reads LiveData's
 * private observer map to count the observers a binding left attached.
 */
package de.cyverix.app.favorites

import android.os.Looper
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.dom.FavoritesModule
import de.cyverix.app.map.MapHolderActivity
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest : StandInTest() {

    /**
     * Favourites for citymarathon26, with the name's first character as initials and the event mar
     * unless one is given.
     */
    private fun favorite(id: String, name: String, event: String = "mar") = FavoriteData("citymarathon26", id, name, name.take(1), null, event)

    private fun open(vararg favorites: FavoriteData): FavoritesActivity {
        val repository = de.cyverix.app.common.util.InjectorUtils.getFavoritesRepository(app)
        favorites.forEach { repository.storeFavorite(it) }
        eventually { repository.countForMeetingId("citymarathon26") == favorites.size }
        return openFromDrawer("Favourites") as FavoritesActivity
    }

    @After
    fun systemTime() = DateTimeUtils.setCurrentMillisSystem()

    private fun row(list: RecyclerView, position: Int): FavoritesBaseAdapter.ItemViewHolder {
        // Unspecified measure specs and a layout 10000 pixels high bind every row, so
        // findViewHolderForAdapterPosition finds a holder for the asked position.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        return list.findViewHolderForAdapterPosition(position) as FavoritesBaseAdapter.ItemViewHolder
    }

    @Test
    fun favoritesShowTheirLastSplitAndProgressAndKeepOneObserverPerRow() {
        // Fixing Joda's clock makes the progress of runners still on course depend on a known
        // instant; the @After puts the system clock back.
        DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2026-04-26T10:30:00.000+02:00").millis)
        val activity = open(favorite("1001", "Anna Berg"), favorite("1004", "Dora Engel"), favorite("1003", "Carl Diehl"))
        val list = activity.findViewById<RecyclerView>(R.id.favorites_list)
        eventually { list.adapter!!.itemCount == 3 && activity.viewModel.getSplitResultData("1004").value != null }

        val anna = row(list, 0)
        assertEquals("Anna Berg", anna.name.text.toString())
        assertEquals("3:03:40", anna.time.text.toString())
        assertEquals("Finish", anna.split.text.toString())
        assertEquals("Marathon", anna.event.text.toString())
        assertEquals(1f, anna.imgLeft.progress)
        // Row 2 holds 1004 and row 1 holds 1003, so the rows are not in storage order. Dora's 10
        // km split gives 10 / 42.195 ≈ 0.237 of the course, and Carl's row extrapolates from the
        // half: 0.5 × 5400 / 4790 ≈ 0.564.
        val dora = row(list, 2)
        assertEquals("0:44:00", dora.time.text.toString())
        assertEquals((10 / 42.195).toFloat(), dora.imgLeft.progress, 0.001f)
        // between the half and the finish: 610 s on at his pace since the half
        assertEquals((0.5 * 5400 / 4790).toFloat(), row(list, 1).imgLeft.progress, 0.001f)

        var refreshes = 0
        activity.viewModel.splitResults.observeForever { refreshes++ }
        // Each round waits for a fresh split result and rebinds row 0; however often that happens,
        // 1001's result must keep a single observer.
        repeat(3) {
            val seen = refreshes
            app.requestSplitCalls("1001")
            eventually { refreshes > seen }
            row(list, 0)
        }
        assertEquals(1, observers(activity.viewModel.getSplitResultData("1001")))

        // a recycled row bound to another favourite leaves the first one's result
        (list.adapter as FavoritesBaseAdapter).onBindViewHolder(row(list, 0), 2)
        assertEquals(0, observers(activity.viewModel.getSplitResultData("1001")))
    }

    private fun observers(data: LiveData<*>) =
        (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(data) as SafeIterableMap<*, *>).size()

    @Test
    fun searchPagesAndItsIconAddsAFavorite() {
        val activity = open()
        activity.initParticipantSearch(0)
        val results = activity.findViewById<RecyclerView>(R.id.favorites_search_list)
        eventually { results.adapter!!.itemCount == FavoritesViewModel.PAGE_SIZE }
        assertEquals(16, activity.viewModel.countParticipations)

        // The first page holds PAGE_SIZE items although 16 participations exist; binding row 4
        // brings the list up to all 16.
        row(results, 4)
        eventually { results.adapter!!.itemCount == 16 }

        val heart = row(results, 0).imgLeft
        // The heart counts as ready once its image has loaded into a bitmap drawable.
        eventually { heart.background is android.graphics.drawable.BitmapDrawable }
        heart.performClick()
        eventually { activity.viewModel.favoriteIds.value == listOf("1001") }
        row(results, 1).cardView.performClick()
        assertEquals("1002", shadowOf(activity).nextStartedActivity.getStringExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID))

        // Rebinding a recycled holder to another position must leave the number of favourite id
        // observers unchanged.
        val recycled = row(results, 0)
        val bound = observers(activity.viewModel.favoriteIds)
        (results.adapter as FavoritesBaseAdapter).onBindViewHolder(recycled, 3)
        assertEquals(bound, observers(activity.viewModel.favoriteIds))
    }

    @Test
    fun swipesToggleFavoritesOrOpenTheMapButNeverForTheLogin() {
        val activity = open(favorite("1001", "Anna Berg"))
        // 1002 becomes the logged-in participant: its row allows only the left swipe, which opens
        // the map.
        app.meetingPrefs!!.loginId = "1002"
        activity.initParticipantSearch(0)
        val results = activity.findViewById<RecyclerView>(R.id.favorites_search_list)
        eventually { results.adapter!!.itemCount == FavoritesViewModel.PAGE_SIZE && activity.viewModel.favoriteIds.value != null }
        val swipe = FavoritesSwipeCallback(results.adapter as FavoritesBaseAdapter, activity.resources,
            activity.meetingConfig!!.getModuleByName("favorites") as FavoritesModule, activity.viewModel, 100f)

        // A right swipe on the followed row, 1001, removes it from the favourites.
        swipe.onSwiped(row(results, 0), ItemTouchHelper.RIGHT)
        eventually { activity.viewModel.favoriteIds.value!!.isEmpty() }
        assertEquals(ItemTouchHelper.LEFT, swipe.getSwipeDirs(results, row(results, 1)))

        swipe.onSwiped(row(results, 1), ItemTouchHelper.LEFT)
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(MapHolderActivity::class.java.name, map.component!!.className)
        assertEquals("1002", map.getStringExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID))
    }

    @Test
    fun addingPastTheMaximumShowsTheToast() {
        val activity = open(favorite("2003", "Ida Jung", "hm"), favorite("2004", "Jonas Keller", "hm"),
            favorite("2005", "Klara Lang", "hm"), favorite("2006", "Lars Maier", "hm"), favorite("2007", "Mia Neumann", "hm"))
        activity.initParticipantSearch(0)
        val results = activity.findViewById<RecyclerView>(R.id.favorites_search_list)
        eventually { results.adapter!!.itemCount == FavoritesViewModel.PAGE_SIZE && activity.viewModel.favoriteIds.value?.size == 5 }

        (results.adapter as FavoritesBaseAdapter).addFavorite(0)
        // Idling the main looper lets the refused add post its toast, and the favourite count
        // stays at five.
        shadowOf(Looper.getMainLooper()).idle()
        eventually { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You can follow at most 5 favourites.", ShadowToast.getTextOfLatestToast())
        assertEquals(5, activity.viewModel.favoriteIds.value!!.size)
    }
}
