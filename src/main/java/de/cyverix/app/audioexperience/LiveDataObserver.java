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

    /**
     * The id and target are fixed for the observer's lifetime, so one instance always feeds the
     * same handler.
     */
    public LiveDataObserver(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        Object obj2 = this.target;
        // Id 0 is playing state, 1 is a map event, 2 is news content, 3 is the tracking split
        // result, and any other id goes to the diff fragment. Both the target and the emitted
        // value are cast without a check, so a mismatched id fails on the first update.
        switch (this.id) {
            case 0:
                AudioExperienceDialogFragment.onPlayingChanged((AudioExperienceDialogFragment) obj2, (Boolean) obj);
                break;
            case 1:
                MapHolderActivity.onMapEvent((MapHolderActivity) obj2, (Event) obj);
                break;
            case 2:
                NewsDetailsActivity.onNewsContentLoaded((NewsDetailsActivity) obj2, (InputStream) obj);
                break;
            case 3:
                TrackingActivity.onSplitResultChanged((TrackingActivity) obj2, (SplitResultData) obj);
                break;
            default:
                TrackingDiffFragment.onSplitResultChanged((TrackingDiffFragment) obj2, (SplitResultData) obj);
                break;
        }
    }
}
