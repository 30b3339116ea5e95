/*
 * Relays a dialog button press, with the dialog and the pressed button's which value, to the
 * dialog handler of HomeActivity for index 0 or of SplashActivity for any other index. The stored
 * activity is typed loosely and cast at click time, so it must be an instance of the activity its
 * index selects.
 */
package de.cyverix.app.home;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

public final class HomeDialogClickListener implements DialogInterface.OnClickListener {
    // selects the callback invoked on click
    public final int callbackIndex;
    public final AppCompatActivity activity;

    public HomeDialogClickListener(AppCompatActivity appCompatActivity, int callbackIndex) {
        this.callbackIndex = callbackIndex;
        this.activity = appCompatActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.callbackIndex) {
            case 0:
                HomeActivity.onDialogClick((HomeActivity) this.activity, dialog, which);
                return;
            default:
                SplashActivity.onDialogClick((SplashActivity) this.activity, dialog, which);
                return;
        }
    }
}
