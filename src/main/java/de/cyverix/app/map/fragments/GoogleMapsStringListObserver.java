/*
 * Hands lifecycle Observer updates to static GoogleMapsFragment handlers, choosing between map
 * type and overlay categories by kind.
 */
package de.cyverix.app.map.fragments;

import androidx.lifecycle.Observer;

import java.util.List;

public final class GoogleMapsStringListObserver implements Observer {
    // Selects which fragment handler receives the observed value
    public final int kind;
    public final GoogleMapsFragment fragment;

    @Override
    public final void onChanged(Object obj) {
        switch (kind) {
            // Kind 0 treats the value as a map type String. Any other kind treats it as a List of
            // overlay categories, and a type mismatch throws ClassCastException.
            case 0: {
                GoogleMapsFragment.onMapTypeChanged(fragment, (String) obj);
                return;
            }
            default: {
                GoogleMapsFragment.handleOverlayCategories(fragment, (List) obj);
                return;
            }
        }
    }

    public GoogleMapsStringListObserver(GoogleMapsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
