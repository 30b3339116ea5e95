/*
 * Sends a view click to the static onItemClick of one of two RecyclerView adapters, picked by the
 * index passed in. The held adapter is cast to that adapter's class and handed the stored position
 * and the view.
 */
package de.cyverix.app.favorites;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.cyverix.app.settings.IAPListAdapter;

public final class AdapterPositionClickListener implements View.OnClickListener {
    // selects the callback invoked on click
    public final int callbackIndex;
    public final int position;
    public final RecyclerView.Adapter adapter;

    /**
     * The position is captured when the listener is built, so it stays fixed even if the adapter's
     * items later shift.
     */
    public AdapterPositionClickListener(RecyclerView.Adapter adapter, int position, int callbackIndex) {
        this.callbackIndex = callbackIndex;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (this.callbackIndex) {
            case 0:
                FavoritesSearchAdapter.onItemClick((FavoritesSearchAdapter) this.adapter, this.position, view);
                return;
            default:
                IAPListAdapter.onItemClick((IAPListAdapter) this.adapter, this.position, view);
                return;
        }
    }
}
