/*
 * Passes lifecycle Observer callbacks on to static GoogleMapsFragment methods, picking the handler
 * by the kind fixed at construction.
 */
package de.cyverix.app.map.fragments;

import androidx.lifecycle.Observer;

import java.util.List;

public final class GoogleMapsListStringObserver implements Observer {
    // Selects which fragment handler receives the observed value
    public final int kind;
    public final GoogleMapsFragment fragment;

    @Override
    public final void onChanged(Object obj) {
        switch (kind) {
            // Kind 0 casts the value to a List of tracks. Any other kind treats it as a String, so
            // a value of the wrong type fails the cast.
            case 0: {
                GoogleMapsFragment.onTracksLoaded(fragment, (List) obj);
                return;
            }
            default: {
                GoogleMapsFragment.onFavoriteChanged(fragment, (String) obj);
                return;
            }
        }
    }

    public GoogleMapsListStringObserver(GoogleMapsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
