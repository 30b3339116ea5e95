/*
 * Highlights a selected favorite marker by setting it fully opaque.
 */
package de.cyverix.app.map.fragments

import com.google.android.gms.maps.model.Marker

internal fun GoogleMapsFragment.drawSelectedFavoriteMarker(marker: Marker){
    marker.alpha = 1.0f
}
