package de.cyverix.app.map;

import android.view.View;

import de.cyverix.app.selfie.SelfiePreviewActivity;
import de.cyverix.app.selfie.SelfieShareActivity;
import de.cyverix.app.settings.DebugGeneralFragment;
import de.cyverix.app.tracking.fragment.TrackingInfoFragment;
import de.cyverix.app.tracking.tutorial.TutorialPagerFragment;
import de.cyverix.app.tracking.widget.TrackingStatusLine;

/**
 * Dispatches a click to a static handler on one of seven screen classes, chosen by kind, after
 * casting target to that class. Kinds 0 to 5 map in order to MapHolderActivity,
 * SelfiePreviewActivity, SelfieShareActivity, DebugGeneralFragment, TrackingInfoFragment and
 * TutorialPagerFragment. Any other value maps to TrackingStatusLine.
 */
public final class SwitchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public SwitchClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // target must match the class for its kind, and nothing checks this at construction. For
        // example, kind 2 with a SelfiePreviewActivity throws ClassCastException on the first
        // click.
        switch (kind) {
            case 0:
                MapHolderActivity.onViewClick((MapHolderActivity) target, view);
                return;
            case 1:
                SelfiePreviewActivity.onPreviewViewClick((SelfiePreviewActivity) target, view);
                return;
            case 2:
                SelfieShareActivity.onShareViewClick((SelfieShareActivity) target, view);
                return;
            case 3:
                DebugGeneralFragment.onDebugViewClick((DebugGeneralFragment) target, view);
                return;
            case 4:
                TrackingInfoFragment.showAudioExperienceClick((TrackingInfoFragment) target, view);
                return;
            case 5:
                TutorialPagerFragment.onTutorialViewClick((TutorialPagerFragment) target, view);
                return;
            default:
                TrackingStatusLine.onStatusLineClick((TrackingStatusLine) target, view);
                return;
        }
    }
}
