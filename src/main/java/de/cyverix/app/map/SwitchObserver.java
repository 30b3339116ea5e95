package de.cyverix.app.map;

import androidx.lifecycle.Observer;

import de.cyverix.app.common.dom.SplitResultData;
import de.cyverix.app.tracking.fragment.TrackingSplitsFragment;

import java.util.List;

/**
 * Forwards each lifecycle Observer change to a static handler chosen by kind, after casting target
 * and value. Kind 0 sends a List to MapHolderActivity.onListChanged; any other kind sends
 * SplitResultData to TrackingSplitsFragment.onSplitResultDataChanged. The casts run only in
 * onChanged, so a mismatched kind shows up at the first change.
 */
public final class SwitchObserver implements Observer {
    public final int kind;
    public final Object target;

    public SwitchObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                MapHolderActivity.onListChanged((MapHolderActivity) target, (List) value);
                return;
            default:
                TrackingSplitsFragment.onSplitResultDataChanged((TrackingSplitsFragment) target, (SplitResultData) value);
                return;
        }
    }
}
