/*
 * Holds the favourites and the participant search for the meeting that the application names when
 * this view model is created. Favourites and their ids come from the favourites repository as
 * LiveData. Split results come from the split result repository, with one LiveData cached per
 * participant. search fetches pages of PAGE_SIZE, updates the counters and posts the growing
 * result list. Observers added by callers are only recorded here, and the remove methods detach
 * them from the same LiveData objects.
 */
package de.cyverix.app.favorites

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import com.google.gson.annotations.Expose
import com.google.gson.reflect.TypeToken
import de.cyverix.app.MikaApplication
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.util.InjectorUtils

/**
 * The meeting's favourites with their split results, and the participant search with its pages.
 */
class FavoritesViewModel(application: Application) : AndroidViewModel(application) {

    /** A page of the participant search */
    class Participations {
        /**
         * Read through Gson's Expose fields. search copies this count into the view model's
         * countParticipations.
         */
        @Expose
        val countParticipations: Int = 0

        @Expose
        val participations: List<FavoriteData>? = null
    }

    private val mikaApplication = application as MikaApplication

    /**
     * Read once at construction. An application without a meeting id gives an empty string, which
     * every query below then uses.
     */
    private val meetingId: String = mikaApplication.meetingId ?: ""

    private val splitResultRepository = InjectorUtils.getSplitResultRepository(application)

    /**
     * Scoped to the meeting id captured at construction; a later meeting change does not reach
     * this LiveData.
     */
    val favorites: LiveData<List<FavoriteData>> =
        InjectorUtils.getFavoritesRepository(application).getAll(meetingId).asLiveData()

    val favoriteIds: LiveData<List<String>> =
        InjectorUtils.getFavoritesRepository(application).getAllIds(meetingId).asLiveData()

    val splitResults: LiveData<List<SplitResultData>> = splitResultRepository.getSplitResultsLiveData()

    val loginId: String?
        get() = mikaApplication.meetingPrefs?.loginId

    /** The search results loaded so far */
    val searchResults: MutableLiveData<List<FavoriteData>> = MutableLiveData()

    var countParticipations: Int = 0
        private set

    var nextResultIndex: Int = 0
        private set

    var searchText: String = ""

    /** The event the search is limited to; null for all */
    var searchEventKey: String? = null

    /**
     * Caches one LiveData per participant, so repeated calls return the same object. Removal
     * relies on this to reach the instance an observer was attached to.
     */
    private val splitResultData = mutableMapOf<String, LiveData<SplitResultData?>>()
    private val splitResultObservers = mutableListOf<Pair<String, Observer<SplitResultData?>>>()
    private val favoritesObservers = mutableListOf<Observer<List<String>>>()

    /**
     * The first call for a participant asks the repository; later calls return the cached object.
     */
    fun getSplitResultData(participantId: String): LiveData<SplitResultData?> =
        splitResultData.getOrPut(participantId) { splitResultRepository.getSplitResult(participantId) }

    fun addSplitResultObserver(participantId: String, observer: Observer<SplitResultData?>) {
        // Only records the pair. The caller attaches the observer itself.
        splitResultObservers.add(participantId to observer)
    }

    fun removeSplitResultObservers() {
        // Each recorded observer is removed from its participant's cached LiveData. A participant
        // never fetched gets a new LiveData created here just to remove from. The list is then
        // emptied, so a second call does nothing.
        splitResultObservers.forEach { (participantId, observer) -> getSplitResultData(participantId).removeObserver(observer) }
        splitResultObservers.clear()
    }

    fun addFavoritesObserver(observer: Observer<List<String>>) {
        favoritesObservers.add(observer)
    }

    fun removeFavoritesObservers() {
        // Recorded observers are taken off favoriteIds, so they must have been attached to that
        // LiveData.
        favoritesObservers.forEach { favoriteIds.removeObserver(it) }
        favoritesObservers.clear()
    }

    /**
     * Loads the page of search results from [startIndex]; the first page replaces the results,
     * later ones are appended. Blocks, so it runs off the main thread.
     */
    fun search(startIndex: Int) {
        // Uses the current searchText and searchEventKey, asking for PAGE_SIZE results from
        // startIndex on.
        val call = mikaApplication.component.apiClient().searchParticipants(meetingId, searchText, searchEventKey,
            startIndex, PAGE_SIZE, AppConstants.PARAM_USER_LANG)
        // When fetch returns null, the method returns early, and the results and both counters
        // keep their old values.
        val page = mikaApplication.fetch<Participations>(call, object : TypeToken<Participations>() {}.type) ?: return
        val results = page.participations.orEmpty()
        countParticipations = page.countParticipations
        // Example: startIndex 10 with 4 results gives nextResultIndex 14. An empty page leaves it
        // at startIndex.
        nextResultIndex = startIndex + results.size
        // postValue makes this usable from the IO thread. A later page appends to the current
        // value, so page two after ten results gives twenty.
        searchResults.postValue(if (startIndex == 0) results else searchResults.value.orEmpty() + results)
    }

    companion object {
        /**
         * The number of results requested per search call.
         */
        const val PAGE_SIZE = 10
    }
}
