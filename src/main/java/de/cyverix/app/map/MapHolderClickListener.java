package de.cyverix.app.map;

import android.view.View;

/**
 * Routes a view click to one of two static MapHolderActivity handlers, chosen by kind, passing the
 * stored activity and the clicked view: 0 calls onPrimaryClick, and any other value, negatives
 * included, calls onSecondaryClick.
 */
public final class MapHolderClickListener implements View.OnClickListener {
    public final int kind;
    public final MapHolderActivity activity;

    public MapHolderClickListener(MapHolderActivity mapHolderActivity, int kind) {
        this.kind = kind;
        this.activity = mapHolderActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MapHolderActivity.onPrimaryClick(activity, view);
                return;
            default:
                MapHolderActivity.onSecondaryClick(activity, view);
                return;
        }
    }
}
