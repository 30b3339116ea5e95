package de.cyverix.app.map;

import android.view.View;

/**
 * Forwards a click, together with the link text fixed at construction, to a static
 * MapHolderActivity handler picked by kind: 0 goes to onLinkTextClick, and any other value goes to
 * onLinkViewClick. Unlike MapHolderClickListener, the constructor takes kind before the activity.
 */
public final class MapHolderLinkClickListener implements View.OnClickListener {
    public final int kind;
    public final String linkText;
    public final MapHolderActivity activity;

    public MapHolderLinkClickListener(int kind, MapHolderActivity mapHolderActivity, String linkText) {
        this.kind = kind;
        this.activity = mapHolderActivity;
        this.linkText = linkText;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MapHolderActivity.onLinkTextClick(activity, linkText, view);
                return;
            default:
                MapHolderActivity.onLinkViewClick(activity, linkText, view);
                return;
        }
    }
}
