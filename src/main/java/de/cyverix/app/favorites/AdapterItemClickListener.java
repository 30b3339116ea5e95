/*
 * Forwards a view click, together with the stored position, to a static handler on either the
 * favorites search adapter or the tracking activity, picked by the index given at construction.
 * The owner is cast to that handler's class at click time.
 */
package de.cyverix.app.favorites;

import android.view.View;

import de.cyverix.app.tracking.TrackingActivity;

public final class AdapterItemClickListener implements View.OnClickListener {
    // selects the callback invoked on click
    public final int callbackIndex;
    public final Object owner;
    public final int position;

    public AdapterItemClickListener(int position, int callbackIndex, Object owner) {
        this.callbackIndex = callbackIndex;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (this.callbackIndex) {
            case 0:
                FavoritesSearchAdapter.onItemButtonClick((FavoritesSearchAdapter) this.owner, this.position, view);
                return;
            // Every index except 0 goes to the tracking handler.
            default:
                TrackingActivity.onItemClick((TrackingActivity) this.owner, this.position, view);
                return;
        }
    }
}
