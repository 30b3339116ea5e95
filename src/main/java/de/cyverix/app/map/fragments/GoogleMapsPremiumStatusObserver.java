/*
 * Sends lifecycle Observer updates to static GoogleMapsFragment handlers, so one class can observe
 * either the premium status or the my-location flag, depending on kind.
 */
package de.cyverix.app.map.fragments;

import androidx.lifecycle.Observer;

import de.cyverix.app.map.MapViewModel;

public final class GoogleMapsPremiumStatusObserver implements Observer {
    // Selects which fragment handler receives the observed value
    public final int kind;
    public final GoogleMapsFragment fragment;

    public GoogleMapsPremiumStatusObserver(GoogleMapsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (kind) {
            // Kind 0 casts to MapViewModel's PremiumStatus and every other kind casts to Boolean,
            // so the observed LiveData must match the kind chosen when subscribing.
            case 0: {
                GoogleMapsFragment.onPremiumStatusChanged(fragment, (MapViewModel.Companion.PremiumStatus) obj);
                return;
            }
            default: {
                GoogleMapsFragment.onMyLocationEnabled(fragment, (Boolean) obj);
                return;
            }
        }
    }
}
