/*
 * Replaces a cached map polyline: it removes any old line, logs the new point count, adds a line
 * built from lineOptions, and stores it with its hash.
 */
package de.cyverix.app.map.fragments

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.cyverix.app.common.data.GeoPositionDataTuple

internal fun GoogleMapsFragment.cachePolyline(polyline: Polyline?, line: MutableList<LatLng>, tuple: GeoPositionDataTuple, polyHash: Int, lineOptions: PolylineOptions){
    polyline?.remove()
    FirebaseCrashlytics.getInstance().log("Adding # points for fileStartTime: " + line.size + " for " + tuple.fileStartTime)
    Log.d(tag, "Adding # points for fileStartTime: " + line.size + " for " + tuple.fileStartTime)
    // The key must match the idParticipant + fileStartTime expression PolylineCollector uses for
    // lookups. Only line's size is logged; the drawn points come from lineOptions.
    viewModel.polylineMap[tuple.idParticipant + tuple.fileStartTime] =
        Pair(polyHash, mMap.addPolyline(lineOptions))
    Log.d(tag, "Cached: $polyHash")
}
