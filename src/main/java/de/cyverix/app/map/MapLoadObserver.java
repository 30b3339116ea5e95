package de.cyverix.app.map;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.cyverix.app.common.data.OverlayCategoryData;
import de.cyverix.app.map.fragments.GoogleMapsFragment;

import java.util.List;

/**
 * For kind 0, owner must be the WorkManager and data the activity. In the other branch, owner is the
 * fragment and data the overlay category. Arguments in the wrong order fail the casts on the first
 * change.
 */
public final class MapLoadObserver implements Observer {
    public final int kind;
    public final Object owner;
    public final Object data;

    public MapLoadObserver(int kind, Object owner, Object data) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                MapHolderActivity.onWorkInfoChanged((WorkManager) owner, (MapHolderActivity) data, (WorkInfo) value);
                return;
            default:
                GoogleMapsFragment.handleOverlayUpdate((GoogleMapsFragment) owner, (OverlayCategoryData) data, (List) value);
                return;
        }
    }
}
