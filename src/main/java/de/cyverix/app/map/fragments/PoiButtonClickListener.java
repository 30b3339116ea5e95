/*
 * Captures the state of one POI overlay button when it is built and, on click, passes that state
 * with the clicked view to a static PoiMenuFragment handler.
 */
package de.cyverix.app.map.fragments;

import android.view.View;

import de.cyverix.app.common.data.OverlayCategoryData;
import de.cyverix.app.map.widget.MapPoiButton;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PoiButtonClickListener implements View.OnClickListener {
    /**
     * Holds the caller's LinkedHashMap itself, not a copy, so the handler sees entries added after
     * this listener was built.
     */
    public final Map items;
    public final OverlayCategoryData category;
    public final PoiMenuFragment fragment;
    public final MapPoiButton button;

    public PoiButtonClickListener(PoiMenuFragment fragment, OverlayCategoryData category, MapPoiButton button,
                                  LinkedHashMap items) {
        this.fragment = fragment;
        this.category = category;
        this.button = button;
        this.items = items;
    }

    @Override
    public final void onClick(View v) {
        PoiMenuFragment.onOverlayButtonClick(fragment, category, button, items, v);
    }
}
