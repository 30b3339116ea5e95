/*
 * Adapts one LiveData observer class to three list-change handlers. The id picks the handler, and
 * each update is passed on as a raw List together with the target cast to that handler's class.
 */
package de.cyverix.app.audioexperience;

import de.cyverix.app.favorites.FavoritesActivity;
import de.cyverix.app.map.MapHolderActivity;

import java.util.List;

/**
 * Forwards list updates to the handler selected by {@link #id}.
 */
public final class ListChangeObserver implements androidx.lifecycle.Observer {
    public final int id;
    public final Object target;

    public ListChangeObserver(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        // Ids 0 and 1 have their own cases and any other id goes to the map handler; a null update
        // passes the List cast and reaches the handler as null.
        switch (this.id) {
            case 0:
                AudioExperienceDialogFragment.onRoutesChanged((AudioExperienceDialogFragment) target, (List) value);
                break;
            case 1:
                FavoritesActivity.onFavoritesChanged((FavoritesActivity) target, (List) value);
                break;
            default:
                MapHolderActivity.onMapRoutesChanged((MapHolderActivity) target, (List) value);
                break;
        }
    }
}
