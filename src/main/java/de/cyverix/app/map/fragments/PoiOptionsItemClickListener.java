/*
 * Binds one map style option row to a click handler. The layout, item, section and item map are
 * captured when the listener is built and passed unchanged, with the clicked view, to a static
 * PoiMenuFragment method.
 */
package de.cyverix.app.map.fragments;

import android.view.View;
import android.widget.LinearLayout;

import de.cyverix.app.common.dom.MapOptionsItem;
import de.cyverix.app.common.dom.MapOptionsSection;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PoiOptionsItemClickListener implements View.OnClickListener {
    public final MapOptionsSection section;
    public final MapOptionsItem item;
    public final PoiMenuFragment fragment;
    /**
     * Refers to the caller's LinkedHashMap rather than a copy, so later changes to it are visible
     * when the click fires.
     */
    public final Map items;
    public final LinearLayout layout;

    public PoiOptionsItemClickListener(PoiMenuFragment fragment, LinearLayout layout, MapOptionsItem item,
                                       MapOptionsSection section, LinkedHashMap items) {
        this.fragment = fragment;
        this.layout = layout;
        this.item = item;
        this.section = section;
        this.items = items;
    }

    @Override
    public final void onClick(View v) {
        PoiMenuFragment.onMapStyleItemClick(fragment, layout, item, section, items, v);
    }
}
