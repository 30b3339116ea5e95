/*
 * Moves an event marker to a position, throwing IllegalArgumentException for a null position
 * before the marker is changed.
 */
package de.cyverix.app.map.fragments

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

internal fun GoogleMapsFragment.setEventMarkerPosition(marker: Marker, latlng: LatLng?) {
    if (latlng == null) throw IllegalArgumentException("latlng cannot be null - a position is required.")
    marker.position = latlng
}
