/*
 * Routes a view click to one of three static screen handlers, chosen by an index fixed at
 * construction. The stored activity and argument are cast to the types that handler expects, so a
 * mismatched index, activity and argument throws ClassCastException only when the view is clicked.
 */
package de.cyverix.app.favorites;

import android.view.View;

import de.cyverix.app.common.MeetingBaseActivity;
import de.cyverix.app.common.dom.IAPContent;
import de.cyverix.app.common.dom.SearchFilterItem;
import de.cyverix.app.home.HomeActivity;
import de.cyverix.app.map.MapHolderActivity;

public final class ActivityClickListener implements View.OnClickListener {
    // selects the callback invoked on click
    public final int callbackIndex;
    public final MeetingBaseActivity activity;
    public final Object argument;

    public ActivityClickListener(MeetingBaseActivity meetingBaseActivity, Object argument, int callbackIndex) {
        this.callbackIndex = callbackIndex;
        this.activity = meetingBaseActivity;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.callbackIndex) {
            case 0:
                FavoritesActivity.onSearchFilterItemClick((FavoritesActivity) this.activity, (SearchFilterItem) this.argument, view);
                return;
            case 1:
                HomeActivity.onTextClick((HomeActivity) this.activity, (String) this.argument, view);
                return;
            // Any index other than 0 or 1, negative ones included, lands here, so the map handler
            // is the fallback.
            default:
                MapHolderActivity.onIapContentClick((MapHolderActivity) this.activity, (IAPContent) this.argument, view);
                return;
        }
    }
}
