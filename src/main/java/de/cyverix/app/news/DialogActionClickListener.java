/*
 * Shares one DialogInterface click listener across news, selfie and tracking status dialogs. It
 * forwards the dialog and the pressed button index to a static handler on the owner picked by
 * kind.
 */
package de.cyverix.app.news;

import android.content.DialogInterface;
import android.view.KeyEvent;

import de.cyverix.app.selfie.SelfieActivity;
import de.cyverix.app.tracking.widget.TrackingStatusLine;

public final class DialogActionClickListener implements DialogInterface.OnClickListener {
    // Selects which handler receives the dialog click; callback is the matching owner
    public final int kind;
    /**
     * Typed as KeyEvent.Callback, an interface that Activity and View both implement; onClick
     * casts it back to the concrete owner.
     */
    public final KeyEvent.Callback callback;

    public DialogActionClickListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 goes to NewsActivity, 1 to SelfieActivity and any other value to
        // TrackingStatusLine, with the dialog's button constant passed on unchanged.
        switch (kind) {
            case 0: {
                NewsActivity.onNewsDialogClick((NewsActivity) callback, dialog, which);
                return;
            }
            case 1: {
                SelfieActivity.onSelfieDialogClick((SelfieActivity) callback, dialog, which);
                return;
            }
            default: {
                TrackingStatusLine.onStatusDialogClick((TrackingStatusLine) callback, dialog, which);
                return;
            }
        }
    }
}
