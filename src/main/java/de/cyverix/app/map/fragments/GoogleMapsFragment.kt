/*
 * Binds the map view model's LiveData streams to a Google map once the map is ready, and draws
 * markers, polylines and POI markers from them. Marker, polyline and POI caches are kept in the
 * view model, so they outlive the view, and onMapReady empties them for each new map. The static
 * companion handlers take the fragment as a parameter and change the map and the view model's
 * caches. Position flows are collected in the view lifecycle scope, once per participant and once
 * per course track.
 */
package de.cyverix.app.map.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import de.cyverix.app.R
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.data.GeoPositionDataTuple
import de.cyverix.app.common.data.OverlayCategoryData
import de.cyverix.app.common.data.OverlayData
import de.cyverix.app.common.data.TrackData
import de.cyverix.app.common.dom.Event
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.favorites.MultiLiveDataObserver
import de.cyverix.app.map.MapLoadObserver
import de.cyverix.app.map.MapViewModel
import de.cyverix.app.map.dom.Icon
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The map: the participants' tracks as polylines cached by hash, participant and event markers,
 * POI overlays per category, the course tracks of the track groups, map type, location mode, zoom,
 * the premium lock and following the selected participant. The map arrives through
 * SupportMapFragment's map-ready path.
 */
class GoogleMapsFragment : Fragment(), OnMapReadyCallback {

    /**
     * Created lazily on first access, so it is not touched before the fragment is attached.
     */
    val viewModel: MapViewModel by createViewModelLazy(
        MapViewModel::class, ViewModelStoreProducer(this), ViewModelExtrasProducer(null, this), ViewModelFactoryProducer(this)
    )
    /**
     * Assigned only in onMapReady; every handler that uses it is registered there, after the
     * assignment.
     */
    lateinit var mMap: GoogleMap
    /** The colours of the course tracks, by track id */
    private val trackColors: MutableMap<String, Int> = mutableMapOf()
    /**
     * Ids whose position flow is already being collected on the current map; a set, so each id
     * starts collection at most once until onMapReady clears it.
     */
    private val collectedParticipants: MutableSet<String> = mutableSetOf()
    /**
     * Set in onCreateView; applyPremiumLock shows it or hides it.
     */
    private lateinit var premiumLock: View

    private val meetingId: String
        get() = (requireActivity() as MeetingBaseActivity).meetingId ?: ""

    /**
     * Inflates the layout and keeps the premium lock notice for later visibility changes.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_google_maps, container, false)
        premiumLock = view.findViewById(R.id.map_premium_lock)
        return view
    }

    /**
     * A SupportMapFragment restored by the child fragment manager is reused; otherwise a new one
     * is added with commitNow, so it is attached before getMapAsync is called.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mapFragment = childFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment?
            ?: SupportMapFragment.newInstance().also {
                childFragmentManager.beginTransaction().replace(R.id.google_map, it).commitNow()
            }
        mapFragment.getMapAsync(this)
    }

    /**
     * Every observer below uses the view lifecycle owner, so they stop when the view is destroyed
     * and are registered again on the next map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // A new map (e.g. after the view was recreated) holds none of the shapes cached for the old one
        collectedParticipants.clear()
        viewModel.polylineMap.clear()
        viewModel.participantMarkers.clear()
        viewModel.poiMarkerMap.clear()
        viewModel.listOfPoiCategories.clear()
        // Course track collections are cancelled so that onTracksLoaded starts them again for this
        // map.
        viewModel.trackMap.values.forEach { it?.cancel() }
        viewModel.trackMap.clear()
        val owner = viewLifecycleOwner
        viewModel.currentMapType.observe(owner, GoogleMapsStringListObserver(this, 0))
        viewModel.getOverlayCategories(meetingId).observe(owner, GoogleMapsStringListObserver(this, 1))
        viewModel.getTrackDataForMeeting(meetingId).observe(owner, GoogleMapsListStringObserver(this, 0))
        viewModel.selectedParticipantId.observe(owner, GoogleMapsListStringObserver(this, 1))
        viewModel.splitResultsLiveData.observe(owner, GoogleMapsListBooleanObserver(this, 0))
        viewModel.triggerMapOverviewZoom.observe(owner, GoogleMapsListBooleanObserver(this, 1))
        viewModel.currentLocationMode.observe(owner, GoogleMapsLocationObserver(this, 0))
        viewModel.zoomLevel.observe(owner, GoogleMapsLocationObserver(this, 1))
        viewModel.premiumStatus.observe(owner, GoogleMapsPremiumStatusObserver(this, 0))
        viewModel.myLocationEnabled.observe(owner, GoogleMapsPremiumStatusObserver(this, 1))
        viewModel.selectedEvent.observe(owner, MultiLiveDataObserver(1, this))
    }

    /** Draws the tuple's polyline (replacing [polyline]) and caches it with [polyHash] */
    fun generateAndCachePolyline(tuple: GeoPositionDataTuple, polyHash: Int, polyline: Polyline? = null) {
        val line = decodePolyline(tuple.encodedPolyline)
        val trackColor = trackColors[tuple.idParticipant]
        val eventColor = (requireActivity() as MeetingBaseActivity).meetingConfig?.global?.events
            ?.get(viewModel.idParticipantToEventKey[tuple.idParticipant])?.getColor(0, Color.BLUE)
        val lineOptions = PolylineOptions().addAll(line).width(8f).color(trackColor ?: eventColor ?: Color.BLUE)
            .visible(trackColor != null || !viewModel.needPremiumLock(tuple.idParticipant))
        cachePolyline(polyline, line, tuple, polyHash, lineOptions)
        // A course track takes the status of its groups
        (requireActivity() as MeetingBaseActivity).meetingConfig?.global?.trackGroups
            ?.filter { it.value.tracks?.contains(tuple.idParticipant) == true }?.forEach { viewModel.updateTracksForGroup(it) }
    }

    /** Moves the participant's marker to [latLng], or adds it; the map follows the selected participant */
    fun updateOrGenerateUserLocationMarker(participantId: String, latLng: LatLng) {
        // Only shown participants get a marker, so positions of other ids are ignored.
        if (participantId !in viewModel.participantIds) return
        val markers = viewModel.participantMarkers[participantId]
        // An existing marker is reused; a new one starts half transparent, hidden when locked, and
        // titled with the display name or, failing that, the id.
        val marker = markers?.first ?: mMap.addMarker(
            MarkerOptions().position(latLng).alpha(0.6f).visible(!viewModel.needPremiumLock(participantId))
                .title(viewModel.splitResultsDataMap[participantId]?.displayName ?: participantId)
        )
        marker.position = latLng
        // The pair is written back with the event marker kept, so a new participant marker does
        // not lose its event label.
        viewModel.participantMarkers[participantId] = Pair(marker, markers?.second)
        markers?.second?.let { setEventMarkerPosition(it, latLng) }
        if (participantId == viewModel.selectedParticipantId.value) {
            drawSelectedFavoriteMarker(marker)
            // The first position of the selected participant creates the event marker, which
            // onEventChanged could not place before any position existed.
            if (markers?.second == null) onEventChanged(this, viewModel.selectedEvent.value)
            // The camera follows only when following is on, the mode is EVENT and the participant
            // is not locked.
            if (viewModel.followFavorite && viewModel.currentLocationMode.value == LocationMode.EVENT && !viewModel.needPremiumLock(participantId)) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            }
        }
    }

    /** Collects the positions of the shown participants not collected yet */
    private fun collectParticipants() {
        // Set.add returns false for ids already present, so the filter keeps only new ids. For
        // example, with {a} collected and ids [a, b], only b starts collecting.
        viewModel.participantIds.filter { collectedParticipants.add(it) }.forEach { collectPositions(it) }
    }

    /**
     * The returned Job is stored for course tracks, so onTracksLoaded can tell whether their
     * collection is still running.
     */
    private fun collectPositions(id: String): Job = viewLifecycleOwner.lifecycleScope.launch {
        viewModel.getGeoPosition(meetingId, id).collect(PolylineCollector(this@GoogleMapsFragment))
    }

    /** Hides the tracks and markers of locked participants; the lock notice shows for a locked selection */
    private fun applyPremiumLock() {
        // Polylines are matched by keys that start with the participant id, and both markers of
        // the pair follow the same lock state.
        for (id in viewModel.participantIds) {
            val locked = viewModel.needPremiumLock(id)
            viewModel.polylineMap.filterKeys { it.startsWith(id) }.values.forEach { it?.second?.isVisible = !locked }
            viewModel.participantMarkers[id]?.let { it.first?.isVisible = !locked; it.second?.isVisible = !locked }
        }
        // The notice depends only on the selected participant, even when other participants are
        // locked.
        premiumLock.visibility =
            if (viewModel.needPremiumLock(viewModel.selectedParticipantId.value)) View.VISIBLE else View.GONE
    }

    /** A category's markers show by its status in the sheet (sectioned or plain), else by its defaults */
    private fun isPoiCategoryActive(category: OverlayCategoryData): Boolean =
        viewModel.activationStatusMap[MapViewModel.OVERLAY_PREFIX + category.id]
            ?: viewModel.activationStatusMap[category.id] ?: (category.defaultActive || category.fixed)

    /**
     * Static handlers that take the fragment explicitly, together with the location mode enum.
     */
    companion object {
        enum class LocationMode {
            EVENT,
            USER
        }

        fun newInstance() = GoogleMapsFragment()

        @JvmStatic
        fun onMapTypeChanged(fragment: GoogleMapsFragment, mapType: String?) {
            // Unknown or null types fall back to the normal map.
            fragment.mMap.mapType = when (mapType) {
                "satellite" -> GoogleMap.MAP_TYPE_SATELLITE
                "terrain" -> GoogleMap.MAP_TYPE_TERRAIN
                "hybrid" -> GoogleMap.MAP_TYPE_HYBRID
                else -> GoogleMap.MAP_TYPE_NORMAL
            }
        }

        /** Keeps each category's icons and defaults, and observes the overlays of new ones */
        @JvmStatic
        fun handleOverlayCategories(fragment: GoogleMapsFragment, categories: List<OverlayCategoryData>) {
            // The icon URLs are kept as (settings, settings active, marker); a key missing from
            // the icon list leaves null in that slot.
            val viewModel = fragment.viewModel
            for (category in categories) {
                val urls = category.icons.orEmpty().associate { it.key to it.url }
                viewModel.poiIconUrlMap[category.id] = Triple(urls[Icon.KEY_SETTINGS], urls[Icon.KEY_SETTINGS_ACTIVE], urls[Icon.KEY_MARKER])
                if (category.defaultActive) viewModel.poiDefaultActive.add(category.id)
                if (category.fixed) viewModel.poiFixedActive.add(category.id)
                // add is true only the first time on this map, so each category's overlays are
                // observed once.
                if (viewModel.listOfPoiCategories.add(category.id)) {
                    viewModel.getOverlays(category.id).observe(fragment.viewLifecycleOwner, MapLoadObserver(1, fragment, category))
                }
            }
        }

        /** Replaces the category's markers with one per overlay */
        @JvmStatic
        fun handleOverlayUpdate(fragment: GoogleMapsFragment, category: OverlayCategoryData, overlays: List<OverlayData?>?) {
            val viewModel = fragment.viewModel
            // Old markers are removed from the map first, so an update does not leave duplicates.
            viewModel.poiMarkerMap[category.id]?.forEach { it?.remove() }
            // Visibility is decided once for all markers when they are created.
            val visible = fragment.isPoiCategoryActive(category)
            viewModel.poiMarkerMap[category.id] = overlays.orEmpty().filterNotNull().map { overlay ->
                fragment.mMap.addMarker(
                    MarkerOptions().position(LatLng(overlay.lat, overlay.lng)).title(overlay.title).snippet(overlay.description).visible(visible)
                )
            }.toSet()
        }

        /** Draws each course track once, in its colour */
        @JvmStatic
        fun onTracksLoaded(fragment: GoogleMapsFragment, tracks: List<TrackData?>?) {
            for (track in tracks.orEmpty().filterNotNull()) {
                // Colours that cannot be converted fall back to gray, through the fallback passed
                // to the converter.
                fragment.trackColors[track.idTrack] = AppUtils.convertCSSToAndroidColor(track.colorCss, Color.GRAY)
                // Collection starts again only when there is no job, or the job has finished or
                // been cancelled.
                if (fragment.viewModel.trackMap[track.idTrack]?.isActive != true) {
                    fragment.viewModel.trackMap[track.idTrack] = fragment.collectPositions(track.idTrack)
                }
            }
        }

        /** Shows the selected participant and moves the map to them */
        @JvmStatic
        fun onFavoriteChanged(fragment: GoogleMapsFragment, participantId: String?) {
            // A null selection changes nothing on the map.
            participantId ?: return
            fragment.viewModel.addParticipant(participantId)
            fragment.collectParticipants()
            // If the marker already exists, it is highlighted at once; otherwise
            // updateOrGenerateUserLocationMarker does so when the first position arrives.
            fragment.viewModel.participantMarkers[participantId]?.first?.let {
                fragment.drawSelectedFavoriteMarker(it)
                if (!fragment.viewModel.needPremiumLock(participantId)) fragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(it.position))
            }
        }

        /** Keeps the shown participants' results and events, and applies the premium lock to them */
        @JvmStatic
        fun onSplitResultsChanged(fragment: GoogleMapsFragment, results: List<SplitResultData?>?) {
            val viewModel = fragment.viewModel
            // Results for participants who are not shown are skipped.
            for (result in results.orEmpty().filterNotNull().filter { it.idParticipant in viewModel.participantIds }) {
                viewModel.splitResultsDataMap[result.idParticipant] = result
                // generateAndCachePolyline uses the event key to pick the track colour.
                viewModel.idParticipantToEventKey[result.idParticipant] = result.eventKey
                viewModel.participantMarkers[result.idParticipant]?.first?.title = result.displayName
            }
            // New participants may have arrived, so collection starts for them, and the lock is
            // applied again with the new results.
            fragment.collectParticipants()
            fragment.applyPremiumLock()
        }

        /** Shows all unlocked participants' markers at once */
        @JvmStatic
        fun zoomToFavorites(fragment: GoogleMapsFragment, zoom: Boolean?) {
            // Locked participants and markers without a position are left out of the bounds.
            val positions = fragment.viewModel.participantMarkers.filterKeys { !fragment.viewModel.needPremiumLock(it) }
                .values.mapNotNull { it?.first?.position }
            // With no unlocked positions the trigger stays true, so a later call can still zoom.
            if (zoom != true || positions.isEmpty()) return
            val bounds = LatLngBounds.builder().apply { positions.forEach { include(it) } }.build()
            // The bounds are padded by 100 pixels. For example, two markers give the smallest box
            // holding both, plus that margin.
            fragment.mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
            // The trigger is reset so it does not fire again; the false value makes this handler
            // return at once.
            fragment.viewModel.triggerMapOverviewZoom.value = false
        }

        /** EVENT follows the selected participant; USER shows the device's location */
        @JvmStatic
        fun onLocationModeChanged(fragment: GoogleMapsFragment, mode: LocationMode?) {
            // Only USER mode asks for the device's location layer.
            fragment.viewModel.myLocationEnabled.value = mode == LocationMode.USER
            val id = fragment.viewModel.selectedParticipantId.value
            // In EVENT mode the camera jumps to the selected participant's marker, if there is one
            // and it is not locked.
            if (mode == LocationMode.EVENT && !fragment.viewModel.needPremiumLock(id)) {
                fragment.viewModel.participantMarkers[id]?.first
                    ?.let { fragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(it.position)) }
            }
        }

        @JvmStatic
        fun applyZoomLevel(fragment: GoogleMapsFragment, zoom: Float?) {
            // A null zoom leaves the camera unchanged.
            zoom?.let { fragment.mMap.moveCamera(CameraUpdateFactory.zoomTo(it)) }
        }

        @JvmStatic
        fun onPremiumStatusChanged(fragment: GoogleMapsFragment, status: MapViewModel.Companion.PremiumStatus?) {
            // The status value is not read; needPremiumLock decides the lock state for each id.
            fragment.applyPremiumLock()
        }

        /** The device's location shows only with the location permission */
        @JvmStatic
        fun onMyLocationEnabled(fragment: GoogleMapsFragment, enabled: Boolean?) {
            // Without ACCESS_FINE_LOCATION the layer is switched off instead, because the map
            // needs that permission to show the device's location.
            fragment.mMap.isMyLocationEnabled = enabled == true && ContextCompat.checkSelfPermission(
                fragment.requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

        /** Labels the selected participant's position with the event */
        @JvmStatic
        fun onEventChanged(fragment: GoogleMapsFragment, event: Event?) {
            // Nothing happens without a selection, its markers, an event or a known position.
            val id = fragment.viewModel.selectedParticipantId.value ?: return
            val markers = fragment.viewModel.participantMarkers[id] ?: return
            val position = markers.first?.position
            if (event == null || position == null) return
            // The existing event marker is reused; a new one is more transparent than the
            // participant marker and hidden when locked.
            val eventMarker = markers.second
                ?: fragment.mMap.addMarker(MarkerOptions().position(position).alpha(0.5f).visible(!fragment.viewModel.needPremiumLock(id)))
            eventMarker.title = event.name
            fragment.setEventMarkerPosition(eventMarker, position)
            fragment.viewModel.participantMarkers[id] = Pair(markers.first, eventMarker)
        }

        /** The points of an encoded polyline: zigzag deltas of 1e-5 degrees in 5-bit groups from '?' */
        private fun decodePolyline(encoded: String): MutableList<LatLng> {
            // The running latitude and longitude sums; each point's values are deltas added to the
            // previous point's.
            val points = mutableListOf<LatLng>()
            val values = intArrayOf(0, 0)
            var index = 0
            while (index < encoded.length) {
                for (i in 0..1) {
                    var result = 0
                    var shift = 0
                    var b: Int
                    do {
                        // Each character minus 63 gives 6 bits. The low 5 bits are data, added
                        // least significant group first, and bit 0x20 means another group follows.
                        b = encoded[index++].code - 63
                        result = result or ((b and 0x1f) shl shift)
                        shift += 5
                    } while (b >= 0x20)
                    // Zigzag decoding: odd results are negative. For example, 3 gives (1).inv() =
                    // -2, and 4 gives 2.
                    values[i] += if (result and 1 != 0) (result shr 1).inv() else result shr 1
                }
                // The sums are in units of 1e-5 degrees; for example, 3850000 gives 38.5.
                points.add(LatLng(values[0] / 1e5, values[1] / 1e5))
            }
            return points
        }
    }
}
