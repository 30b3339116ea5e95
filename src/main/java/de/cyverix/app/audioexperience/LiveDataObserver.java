/*
 * Dispatches LiveData updates of differing types to five handlers. The id picks the handler, which
 * fixes both the class the target is cast to and the type the value is cast to: Boolean, Event,
 * InputStream or SplitResultData.
 */
package de.cyverix.app.audioexperience;

import de.cyverix.app.common.dom.Event;
import de.cyverix.app.common.dom.SplitResultData;
import de.cyverix.app.map.MapHolderActivity;
import de.cyverix.app.news.NewsDetailsActivity;
import de.cyverix.app.tracking.TrackingActivity;
import de.cyverix.app.tracking.fragment.TrackingDiffFragment;

import java.io.InputStream;

/**
 * Forwards live data updates to the handler selected by {@link #id}.
 */
public final class LiveDataObserver implements androidx.lifecycle.Observer {
    public final int id;
    public final Object target;

    public LiveDataObserver(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        // Both target and value are cast per branch, so an id paired with the wrong target or a
        // LiveData of the wrong value type throws ClassCastException on the first update.
        switch (this.id) {
            case 0:
                AudioExperienceDialogFragment.onPlayingChanged((AudioExperienceDialogFragment) target, (Boolean) value);
                break;
            case 1:
                MapHolderActivity.onMapEvent((MapHolderActivity) target, (Event) value);
                break;
            case 2:
                NewsDetailsActivity.onNewsContentLoaded((NewsDetailsActivity) target, (InputStream) value);
                break;
            case 3:
                TrackingActivity.onSplitResultChanged((TrackingActivity) target, (SplitResultData) value);
                break;
            default:
                // Any id other than 0 to 3 lands here, so it needs a TrackingDiffFragment target
                // and SplitResultData values.
                TrackingDiffFragment.onSplitResultChanged((TrackingDiffFragment) target, (SplitResultData) value);
                break;
        }
    }
}
