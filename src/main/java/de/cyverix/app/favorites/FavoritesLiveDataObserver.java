/*
 * Acts as a LiveData observer that passes each emitted value to one of four static handlers on
 * different screens, chosen by the index set at construction. Both owner and value are cast to
 * that handler's types (List, SplitResultData, Boolean or RaceInfoData), so the observer must be
 * registered on LiveData whose value type matches its index.
 */
package de.cyverix.app.favorites;

import androidx.lifecycle.Observer;

import de.cyverix.app.common.data.RaceInfoData;
import de.cyverix.app.common.dom.SplitResultData;
import de.cyverix.app.map.MapHolderActivity;
import de.cyverix.app.selfie.SelfieShareActivity;
import de.cyverix.app.tracking.fragment.TrackingInfoFragment;

import java.util.List;

public final class FavoritesLiveDataObserver implements Observer {
    // selects the callback invoked on change
    public final int callbackIndex;
    public final Object owner;

    public FavoritesLiveDataObserver(int callbackIndex, Object owner) {
        this.callbackIndex = callbackIndex;
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.callbackIndex) {
            case 0:
                FavoritesActivity.onItemsChanged((FavoritesActivity) this.owner, (List) obj);
                return;
            case 1:
                MapHolderActivity.onSplitResultChanged((MapHolderActivity) this.owner, (SplitResultData) obj);
                return;
            case 2:
                SelfieShareActivity.onStateChanged((SelfieShareActivity) this.owner, (Boolean) obj);
                return;
            // Indexes other than 0 to 2 fall through to the race info handler.
            default:
                TrackingInfoFragment.onRaceInfoChanged((TrackingInfoFragment) this.owner, (RaceInfoData) obj);
                return;
        }
    }
}
