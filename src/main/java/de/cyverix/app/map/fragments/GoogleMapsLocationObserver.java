/*
 * Bridges lifecycle Observer updates to static GoogleMapsFragment handlers, with one instance per
 * subscription and the fragment and kind fixed at construction.
 */
package de.cyverix.app.map.fragments;

import androidx.lifecycle.Observer;

public final class GoogleMapsLocationObserver implements Observer {
    // Selects which fragment handler receives the observed value
    public final int kind;
    public final GoogleMapsFragment fragment;

    public GoogleMapsLocationObserver(GoogleMapsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (kind) {
            // Kind 0 takes a LocationMode. Any other kind takes a Float zoom level, and a null
            // passes the Float cast unchanged.
            case 0: {
                GoogleMapsFragment.onLocationModeChanged(fragment, (GoogleMapsFragment.Companion.LocationMode) obj);
                return;
            }
            default: {
                GoogleMapsFragment.applyZoomLevel(fragment, (Float) obj);
                return;
            }
        }
    }
}
