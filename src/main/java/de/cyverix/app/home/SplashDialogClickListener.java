/*
 * Forwards a dialog button press to SplashActivity's alert handler for index 0, or to the
 * TrackingStatusLine handler for any other index. The owner is kept as KeyEvent.Callback, a type
 * that both activities and views implement, and is cast to the concrete class only when the dialog
 * is clicked.
 */
package de.cyverix.app.home;

import android.content.DialogInterface;
import android.view.KeyEvent;

import de.cyverix.app.tracking.widget.TrackingStatusLine;

public final class SplashDialogClickListener implements DialogInterface.OnClickListener {
    // selects the callback invoked on click
    public final int callbackIndex;
    public final KeyEvent.Callback owner;

    public SplashDialogClickListener(KeyEvent.Callback callback, int callbackIndex) {
        this.callbackIndex = callbackIndex;
        this.owner = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.callbackIndex) {
            case 0:
                SplashActivity.onAlertClick((SplashActivity) this.owner, dialog, which);
                return;
            default:
                TrackingStatusLine.onDialogClick((TrackingStatusLine) this.owner, dialog, which);
                return;
        }
    }
}
