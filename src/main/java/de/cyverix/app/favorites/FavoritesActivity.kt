/*
 * Shows a meeting's favourites and searches its participants to add more. onCreate finds the
 * favourites module, sets up two lists with swipe handling and an event filter row, and then
 * observes the view model's favourites, search results and split results. The companion's static
 * handlers take the activity explicitly and forward into its adapters and view model.
 * initParticipantSearch takes the search text and event filter from the view model, switches to
 * the search list, and runs the blocking search on the IO dispatcher. The view model posts the
 * results back to the search adapter.
 */
package de.cyverix.app.favorites

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.audioexperience.ListChangeObserver
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.dom.FavoritesModule
import de.cyverix.app.common.dom.SearchFilterItem
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.widget.MikaButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The favourites of the meeting with their live results, and the participant search that adds
 * them.
 */
class FavoritesActivity : MeetingBaseActivity() {

    /**
     * These handlers are static and receive the activity as a parameter. They reach the private
     * adapters because they sit inside the class.
     */
    companion object {
        /** New search results */
        @JvmStatic
        fun onItemsChanged(activity: FavoritesActivity, items: List<FavoriteData>) {
            activity.searchAdapter.updateList(items)
        }

        /** New split results: the favourites' rows show them */
        @JvmStatic
        fun onResultsChanged(activity: FavoritesActivity, results: List<SplitResultData>) {
            // The list adapter gets its own current participants list again. The favourites shown
            // stay the same while the rows are updated once more.
            activity.listAdapter.updateList(activity.listAdapter.participants)
        }

        @JvmStatic
        fun onFavoritesChanged(activity: FavoritesActivity, favorites: List<FavoriteData>) {
            activity.listAdapter.updateList(favorites)
        }

        /** Limits the search to the item's event and searches again */
        @JvmStatic
        fun onSearchFilterItemClick(activity: FavoritesActivity, item: SearchFilterItem, v: View) {
            activity.viewModel.searchEventKey = item.eventKey
            // Index 0 makes the view model replace the earlier results instead of appending a
            // page.
            activity.initParticipantSearch(0)
        }

        /** Shows the favourites instead of the search results */
        @JvmStatic
        fun onFavoritesClick(activity: FavoritesActivity, v: View) {
            activity.showSearch(false)
        }
    }

    val viewModel: FavoritesViewModel by viewModels()

    private lateinit var listAdapter: FavoritesListAdapter
    private lateinit var searchAdapter: FavoritesSearchAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no module name, no config, or the module is not a FavoritesModule, onCreate
        // returns right after super. No layout, adapters or observers are set up in that case.
        val module = moduleName?.let { meetingConfig?.getModuleByName(it) } as? FavoritesModule ?: return
        initNavigationDrawer(R.layout.activity_favorites)
        // moduleName is non-null here, since the lookup above needed it. The elvis operator only
        // satisfies the type.
        findViewById<TextView>(R.id.favorites_title).text = getI18nString(module.captionTile, moduleName ?: "")

        // Both adapters start empty; the observers below fill them.
        listAdapter = FavoritesListAdapter(this, emptyList())
        searchAdapter = FavoritesSearchAdapter(this, emptyList())
        // This 120dp swipe limit, converted to pixels, is shared by both lists' swipe callbacks.
        val maxDX = AppUtils.convertDpToPixel(120f)
        for ((listId, adapter) in listOf(R.id.favorites_list to listAdapter, R.id.favorites_search_list to searchAdapter)) {
            val list = findViewById<RecyclerView>(listId)
            list.layoutManager = LinearLayoutManager(this)
            list.adapter = adapter
            // Each list gets its own swipe callback, bound to that list's adapter but sharing the
            // module and view model.
            ItemTouchHelper(FavoritesSwipeCallback(adapter, resources, module, viewModel, maxDX)).attachToRecyclerView(list)
        }

        val filters = findViewById<LinearLayout>(R.id.favorites_filters)
        // The first filter, "all", has a null key. After it comes one per event with a non-null
        // key, titled with the event name or, when that is null, the key. Example: events {"10k"
        // with no name} give the buttons "all" and "10k".
        val items = listOf(SearchFilterItem(null, getString(R.string.all))) +
            meetingConfig?.global?.events.orEmpty().mapNotNull { (key, event) -> key?.let { SearchFilterItem(it, event.name ?: it) } }
        items.forEach { item ->
            filters.addView(MikaButton(this).apply {
                text = item.title
                setOnClickListener(ActivityClickListener(this@FavoritesActivity, item, 0))
            })
        }
        // A fresh search always starts at the first result.
        findViewById<View>(R.id.favorites_search_button).setOnClickListener { initParticipantSearch(0) }
        findViewById<View>(R.id.favorites_show_button).setOnClickListener(AudioExperienceClickRouter(4, this))

        // The three observers are attached only after both adapters exist, because their callbacks
        // write into those adapters.
        viewModel.favorites.observe(this, ListChangeObserver(1, this))
        viewModel.searchResults.observe(this, FavoritesLiveDataObserver(0, this))
        viewModel.splitResults.observe(this, MultiLiveDataObserver(0, this))
    }

    /** Searches the participants by the entered name, from result [startIndex] on */
    fun initParticipantSearch(startIndex: Int) {
        // The text is read from the field on each call, filter clicks included. Surrounding spaces
        // are trimmed, so " Anna " searches for "Anna".
        viewModel.searchText = findViewById<EditText>(R.id.favorites_search_text).text.toString().trim()
        showSearch(true)
        // search blocks on the network, so it runs on the IO dispatcher. Its results come back via
        // postValue.
        lifecycleScope.launch(Dispatchers.IO) { viewModel.search(startIndex) }
    }

    /**
     * Exactly one of the two lists is visible at a time.
     */
    private fun showSearch(search: Boolean) {
        findViewById<View>(R.id.favorites_search_list).visibility = if (search) View.VISIBLE else View.GONE
        findViewById<View>(R.id.favorites_list).visibility = if (search) View.GONE else View.VISIBLE
    }

    /** Removes the favourite and offers to undo that */
    fun removeFavoriteAndShowOverlay(favorite: FavoriteData) {
        // Undo re-adds the same FavoriteData object. A null displayName shows as an empty name in
        // the message.
        removeFavorite(favorite.participantId)
        Snackbar.make(findViewById(R.id.content_frame), getString(R.string.favorite_removed, favorite.displayName ?: ""), Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { addFavorite(favorite) }
            .show()
    }
}
