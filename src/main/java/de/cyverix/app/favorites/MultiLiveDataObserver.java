/*
 * Dispatches each LiveData change to one of six static callbacks spread over favorites, map,
 * selfie and tracking code, the index given at construction deciding which. The owner and the new
 * value are cast per branch, so index, owner and observed LiveData must agree or the cast fails
 * when a value arrives. Indexes 3, 4 and 5 all receive SplitResultData but hand it to different
 * owners.
 */
package de.cyverix.app.favorites;

import androidx.lifecycle.Observer;

import de.cyverix.app.common.data.TrackData;
import de.cyverix.app.common.dom.Event;
import de.cyverix.app.common.dom.SplitResultData;
import de.cyverix.app.map.fragments.GoogleMapsFragment;
import de.cyverix.app.map.fragments.PoiMenuFragment;
import de.cyverix.app.map.widget.TrackVisibilityButton;
import de.cyverix.app.selfie.SelfieActivity;
import de.cyverix.app.tracking.TrackingGpsService;
import de.cyverix.app.tracking.fragment.TrackingPredictedFragment;

import java.util.List;

public final class MultiLiveDataObserver implements Observer {
    // selects the callback invoked on change
    public final int callbackIndex;
    public final Object owner;

    public MultiLiveDataObserver(int callbackIndex, Object owner) {
        this.callbackIndex = callbackIndex;
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.callbackIndex) {
            case 0:
                FavoritesActivity.onResultsChanged((FavoritesActivity) this.owner, (List) obj);
                return;
            case 1:
                GoogleMapsFragment.onEventChanged((GoogleMapsFragment) this.owner, (Event) obj);
                return;
            // The owner here is cast to TrackVisibilityButton although the handler sits on
            // PoiMenuFragment, so an observer built with index 2 must hold that button as its
            // owner.
            case 2:
                PoiMenuFragment.onTrackDataChanged((TrackVisibilityButton) this.owner, (TrackData) obj);
                return;
            case 3:
                SelfieActivity.onSplitResultChanged((SelfieActivity) this.owner, (SplitResultData) obj);
                return;
            case 4:
                TrackingGpsService.onSplitResultChanged((TrackingGpsService) this.owner, (SplitResultData) obj);
                return;
            default:
                TrackingPredictedFragment.onSplitResultChanged((TrackingPredictedFragment) this.owner, (SplitResultData) obj);
                return;
        }
    }
}
