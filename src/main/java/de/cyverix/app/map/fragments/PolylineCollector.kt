/*
 * Collects lists of GeoPositionDataTuple and keeps the fragment's drawn polylines in step with
 * them. Each tuple is keyed by idParticipant + fileStartTime in the view model's polylineMap,
 * which pairs a hash with the drawn Polyline. A line is regenerated only when its key is new or
 * its hash differs. After the last tuple, the user location marker is updated on the main thread.
 */
package de.cyverix.app.map.fragments

import android.util.Log
import androidx.lifecycle.lifecycleScope
import de.cyverix.app.common.data.GeoPositionDataTuple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PolylineCollector(private val fragment: GoogleMapsFragment): FlowCollector<List<GeoPositionDataTuple>?> {
    override suspend fun emit(value: List<GeoPositionDataTuple>?) {
        value?.let {
            val iterator = it.iterator()

            while(iterator.hasNext()){
                val tuple = iterator.next()
                // The hash also covers encodedPolyline, so new geometry under the same key gives a
                // new hash and forces a redraw.
                val hashCode = (tuple.idParticipant + tuple.fileStartTime + tuple.encodedPolyline).hashCode()

                if (fragment.viewModel.polylineMap.containsKey(tuple.idParticipant + tuple.fileStartTime)){
                    val cachedHash = fragment.viewModel.polylineMap[tuple.idParticipant + tuple.fileStartTime]?.first
                    val polylineObject =
                        fragment.viewModel.polylineMap[tuple.idParticipant + tuple.fileStartTime]?.second

                    // A matching hash means the drawn line is current, so nothing happens.
                    // Otherwise the old Polyline is passed on to be replaced.
                    if (cachedHash != null && cachedHash == hashCode) {

                    } else {
                        // Redo polyline for that participant
                        Log.d(fragment.tag, "Hash not equals, redoing polyline")
                        fragment.generateAndCachePolyline(tuple, hashCode, polylineObject)
                    }
                } else {
                    Log.d(fragment.tag, "No cache of polyline available: $hashCode")
                    fragment.generateAndCachePolyline(tuple, hashCode)
                    // Polyline does not yet exist, add;
                }

                // Only the last tuple triggers the marker update, so a null or empty list updates
                // nothing.
                if (!iterator.hasNext()) {
                    Log.d(fragment.tag, "GeoPosition update")

                    // Draw user position marker on last iteration only
                    fragment.lifecycleScope.launch(Dispatchers.Main) {
                        // The marker is placed at the first point of the last tuple's cached
                        // polyline. It is skipped when that key has no entry.
                        fragment.viewModel.polylineMap[tuple.idParticipant + tuple.fileStartTime]?.second?.let {
                            fragment.updateOrGenerateUserLocationMarker(
                                tuple.idParticipant,
                                it.points.first()
                            )
                        }
                    }
                }
            }
        }
    }
}
