package de.cyverix.app.map;

import androidx.lifecycle.Observer;
import androidx.work.u_2;
import androidx.work.v_2;

import de.cyverix.app.common.data.OverlayCategoryData;
import de.cyverix.app.map.fragments.GoogleMapsFragment;

import java.util.List;

/**
 * For kind 0, owner must be the v_2 and data the activity. In the other branch, owner is the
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
        int kind = this.kind;
        Object data = this.data;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                MapHolderActivity.onWorkInfoChanged((v_2) owner, (MapHolderActivity) data, (u_2) value);
                return;
            default:
                GoogleMapsFragment.handleOverlayUpdate((GoogleMapsFragment) owner, (OverlayCategoryData) data, (List) value);
                return;
        }
    }
}
