/*
 * Serves as one click listener type for three unrelated screens. It casts the stored callback to
 * the owner the kind implies and calls that owner's static click handler.
 */
package de.cyverix.app.map.fragments;

import android.view.View;

import de.cyverix.app.tracking.LoginActivity;
import de.cyverix.app.tracking.fragment.TrackingInfoFragment;

public final class ViewClickDispatcher implements View.OnClickListener {
    // Selects which handler receives the click; callback is the matching owner
    public final int kind;
    public final Object callback;

    public ViewClickDispatcher(int kind, Object callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 expects a PoiMenuFragment, 1 a LoginActivity and every other value a
        // TrackingInfoFragment. Pairing a kind with the wrong owner throws ClassCastException on
        // the first click, not at construction.
        switch (kind) {
            case 0: {
                PoiMenuFragment.onCloseClick((PoiMenuFragment) callback, view);
                return;
            }
            case 1: {
                LoginActivity.onLoginViewClick((LoginActivity) callback, view);
                return;
            }
            default: {
                TrackingInfoFragment.shareLinkClick((TrackingInfoFragment) callback, view);
                return;
            }
        }
    }
}
