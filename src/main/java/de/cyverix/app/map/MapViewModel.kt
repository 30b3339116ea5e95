/*
 * Holds the map screen's state for one meeting. Repository queries for favorites, split results,
 * tracks, polylines and overlays are exposed as LiveData or as flows shared in viewModelScope.
 * Plain mutable maps keep the markers, polylines, jobs and on/off flags that the map screen
 * builds. Repositories are created lazily from the application through InjectorUtils. Track
 * visibility is read from activationStatusMap under keys made of TRACK_GROUP_PREFIX plus the group
 * key. Premium locking combines premiumStatus, the set of in-app-purchase-exempt events and the
 * participant-to-event mapping.
 */
package de.cyverix.app.map

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import de.cyverix.app.MikaApplication
import de.cyverix.app.common.data.FavoritesRepository
import de.cyverix.app.common.data.GeoPositionDataTuple
import de.cyverix.app.common.data.OverlayCategoryData
import de.cyverix.app.common.data.OverlayCategoryRepository
import de.cyverix.app.common.data.OverlayData
import de.cyverix.app.common.data.OverlayRepository
import de.cyverix.app.common.data.PolylineRepository
import de.cyverix.app.common.data.SplitResultRepository
import de.cyverix.app.common.data.TrackData
import de.cyverix.app.common.data.TrackRepository
import de.cyverix.app.common.dom.Event
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.dom.TrackGroup
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.common.widget.InitialsButton
import de.cyverix.app.map.fragments.GoogleMapsFragment.Companion.LocationMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

class MapViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the running Application is not a MikaApplication.
     */
    val mikaApplication: MikaApplication = application as MikaApplication
    var followFavorite: Boolean = true
    val premiumStatus: MutableLiveData<PremiumStatus> = MutableLiveData(PremiumStatus.DISABLED)
    /**
     * Must be assigned before addParticipant runs, since reading a lateinit property before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var participantIds: Set<String>
    private val favoritesRepository: FavoritesRepository by lazy { InjectorUtils.getFavoritesRepository(getApplication()) }
    private val splitResultRepository: SplitResultRepository by lazy {
        InjectorUtils.getSplitResultRepository(
            getApplication()
        )
    }
    private val trackRepository: TrackRepository by lazy { InjectorUtils.getTrackRepository(getApplication()) }
    private val polylineRepository: PolylineRepository by lazy { InjectorUtils.getPolylineRepository(getApplication()) }
    private val overlayCategoryRepository: OverlayCategoryRepository by lazy { InjectorUtils.getOverlayCategoryRepository(getApplication()) }
    private val overlayRepository: OverlayRepository by lazy { InjectorUtils.getOverlayRepository(getApplication()) }
    /**
     * Read once at construction and declared above favoriteIds, so it is already set when that
     * query is built; later changes to the application's meetingId are not picked up.
     */
    private val meetingId: String = mikaApplication.meetingId ?: ""
    val selectedParticipantId: MutableLiveData<String> = MutableLiveData()
    val selectedEvent: MutableLiveData<Event> = MutableLiveData()
    val currentLocationMode: MutableLiveData<LocationMode> = MutableLiveData()
    val currentMapType: MutableLiveData<String> = MutableLiveData()
    val myLocationEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val triggerMapOverviewZoom: MutableLiveData<Boolean> = MutableLiveData()
    val bottomSheetVisibleHeight: MutableLiveData<Float> = MutableLiveData(830.0f)
    val zoomLevel: MutableLiveData<Float> = MutableLiveData(14.0f)
    /**
     * Reading favoritesRepository here triggers its lazy creation during construction.
     */
    val favoriteIds: LiveData<List<String>> = favoritesRepository.getAllIds(meetingId).asLiveData()
    val splitResultsLiveData = splitResultRepository.getSplitResultsLiveData()

    val splitResultsDataMap: MutableMap<String, SplitResultData?> = mutableMapOf()
    val favoriteButtonMap: MutableMap<String, InitialsButton?> = mutableMapOf()
    val trackMap: MutableMap<String, Job?> = mutableMapOf()
    val trackPointToDistanceMap: MutableMap<String, List<Double?>?> = mutableMapOf()
    /**
     * updateTrack only uses the Polyline in the second slot; a null entry or a null Polyline is
     * skipped.
     */
    val polylineMap: MutableMap<String, Pair<Int, Polyline?>?> = mutableMapOf()
    val participantMarkers: MutableMap<String, Pair<Marker?, Marker?>?> = mutableMapOf()
    /**
     * A key with no entry counts as switched on, because updateTrack hides a polyline only when
     * the stored value is false.
     */
    val activationStatusMap: MutableMap<String, Boolean> = mutableMapOf()
    val poiMarkerMap: MutableMap<String, Set<Marker?>?> = mutableMapOf()
    val poiDefaultActive: MutableSet<String?> = mutableSetOf()
    val poiFixedActive: MutableSet<String?> = mutableSetOf()
    val listOfPoiCategories: MutableSet<String?> = mutableSetOf()
    val listOfIapDisabledEvents: MutableSet<String?> = mutableSetOf()
    val idParticipantToEventKey: MutableMap<String, String?> = mutableMapOf()
    val idParticipantToTrackId: MutableMap<String, String?> = mutableMapOf()
    val poiIconUrlMap: MutableMap<String?, Triple<String?, String?, String?>?> = mutableMapOf()

    /**
     * Runs after the property initializers above, so these values replace the empty LiveData
     * defaults.
     */
    init {
        currentLocationMode.value = LocationMode.EVENT
        myLocationEnabled.value = false
        triggerMapOverviewZoom.value = false
    }

    fun getGeoPosition(
        idMeeting: String,
        idParticipant: String
    ): Flow<List<GeoPositionDataTuple>?> {
        // Each call builds a new StateFlow in viewModelScope. Upstream collection stops 5 seconds
        // after the last subscriber leaves, the last value is kept indefinitely, and collectors
        // see an empty list until the first emission.
        return polylineRepository.getBy(
            idParticipant,
            idMeeting
        ).stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(
                stopTimeoutMillis = 5000,
                replayExpirationMillis = Long.MAX_VALUE
            ),
            initialValue = listOf()
        )
    }

    fun getOverlayCategories(idMeeting: String): LiveData<List<OverlayCategoryData>> {
        return overlayCategoryRepository.getOverlayCategories(idMeeting).asLiveData()
    }

    fun getOverlays(idCategory: String): LiveData<List<OverlayData?>?> {
        // Suppresses repeated emissions of an equal list, so observers are not notified again for
        // unchanged overlays.
        return overlayRepository.getOverlays(idCategory).distinctUntilChanged()
            .asLiveData()
    }

    fun getSplitResultForIdParticipant(idParticipant: String): LiveData<SplitResultData?> {
        return splitResultRepository.getSplitResult(idParticipant)
    }

    fun getTrackDataForIdTrackAndIdMeeting(
        idMeeting: String,
        idTrack: String
    ): LiveData<TrackData?> {
        return trackRepository.getSpecificTrack(idMeeting, idTrack).asLiveData()
    }

    fun getTrackDataForMeeting(idMeeting: String): LiveData<List<TrackData?>?> {
        return trackRepository.getTrackData(idMeeting).asLiveData()
    }

    fun updateTracksForGroup(trackGroup: Map.Entry<String, TrackGroup>) {
        // Groups with null tracks are ignored. Otherwise every track id is updated against the
        // same group status key.
        if (trackGroup.value.tracks != null) {
            for (track in trackGroup.value.tracks!!) {
                updateTrack(track, TRACK_GROUP_PREFIX + trackGroup.key)
            }
        }
    }

    // Shows the track's polyline unless its group has been switched off explicitly
    private fun updateTrack(idTrack: String, statusKey: String) {
        val trackPolyline = polylineMap[idTrack]

        if (trackPolyline?.second != null) {
            // For example, a status of false hides the polyline, while true or a missing entry
            // shows it.
            trackPolyline.second!!.isVisible = activationStatusMap[statusKey] != false
        }
    }

    // The logged-in participant is never locked; others only if their event is not exempt from in-app purchase
    fun needPremiumLock(idParticipant: String?): Boolean {
        // Example: with status UNPURCHASED, another participant whose event key is in
        // listOfIapDisabledEvents gets false. A null or blank id skips the exemption check and
        // depends only on the premium status.
        return idParticipant != mikaApplication.meetingPrefs?.loginId && (idParticipant.isNullOrBlank() || !listOfIapDisabledEvents.contains(
            idParticipantToEventKey[idParticipant]
        )) && needPremiumLock()
    }

    private fun needPremiumLock(): Boolean {
        // Only UNPURCHASED, or a null LiveData value, yields true.
        return premiumStatus.value != PremiumStatus.DISABLED && premiumStatus.value != PremiumStatus.PURCHASED
    }

    fun addParticipant(participantId: String) {
        // The set is replaced with a new copy instead of being mutated; the check skips the copy
        // when the id is already present.
        if (!participantIds.contains(participantId)) {
            participantIds = participantIds.plus(participantId)
        }
    }

    companion object {
        /**
         * Used as a key prefix for entries in activationStatusMap, as in updateTracksForGroup.
         */
        const val TRACK_GROUP_PREFIX: String = "_trackgroups"
        const val OVERLAY_PREFIX: String = "_overlays"

        /**
         * premiumStatus starts at DISABLED, which never locks.
         */
        enum class PremiumStatus {
            DISABLED,
            PURCHASED,
            UNPURCHASED
        }
    }
}
