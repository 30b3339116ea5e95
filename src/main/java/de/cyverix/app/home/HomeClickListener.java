/*
 * Passes a view click, together with a fixed string argument, to one of two static HomeActivity
 * handlers; index 0 picks the primary one and any other value the secondary one.
 */
package de.cyverix.app.home;

import android.view.View;

public final class HomeClickListener implements View.OnClickListener {
    // selects the callback invoked on click
    public final int callbackIndex;
    public final HomeActivity activity;
    public final String argument;

    public HomeClickListener(HomeActivity homeActivity, String argument, int callbackIndex) {
        this.callbackIndex = callbackIndex;
        this.activity = homeActivity;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.callbackIndex) {
            case 0:
                HomeActivity.onPrimaryClick(this.activity, this.argument, view);
                return;
            default:
                HomeActivity.onSecondaryClick(this.activity, this.argument, view);
                return;
        }
    }
}
