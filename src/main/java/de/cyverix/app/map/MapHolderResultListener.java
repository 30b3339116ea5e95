package de.cyverix.app.map;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import de.cyverix.app.common.Observer;

/**
 * Adapts two callback interfaces to static MapHolderActivity handlers, each called with the stored
 * activity. An activity result is cast to ActivityResult for onActivityResultReceived, and an
 * observer value is cast to String for onObserverUpdate.
 */
public final class MapHolderResultListener implements ActivityResultCallback, Observer {
    public final MapHolderActivity activity;

    public MapHolderResultListener(MapHolderActivity mapHolderActivity) {
        this.activity = mapHolderActivity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // The raw callback type gives Object, so a result of any other type fails this cast with
        // ClassCastException.
        MapHolderActivity.onActivityResultReceived(this.activity, (ActivityResult) result);
    }

    @Override
    public final void update(Object value) {
        MapHolderActivity.onObserverUpdate(this.activity, (String) value);
    }
}
