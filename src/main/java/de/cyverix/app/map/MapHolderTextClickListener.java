package de.cyverix.app.map;

import android.view.View;

/**
 * Passes a click and the text given at construction to a static MapHolderActivity handler chosen
 * by kind: 0 calls onSponsorImageClick, and every other value calls onTextViewClick. The
 * constructor order is kind, activity, then text.
 */
public final class MapHolderTextClickListener implements View.OnClickListener {
    public final int kind;
    public final MapHolderActivity activity;
    public final String text;

    public MapHolderTextClickListener(int kind, MapHolderActivity mapHolderActivity, String text) {
        this.kind = kind;
        this.text = text;
        this.activity = mapHolderActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MapHolderActivity.onSponsorImageClick(activity, text, view);
                return;
            default:
                MapHolderActivity.onTextViewClick(activity, text, view);
                return;
        }
    }
}
