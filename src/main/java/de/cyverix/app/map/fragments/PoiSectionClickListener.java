/*
 * Wires a POI section button to PoiMenuFragment. The section name, overlay category, button
 * widget, item map and options section are fixed at construction, and each click forwards them
 * with the clicked view to a static handler.
 */
package de.cyverix.app.map.fragments;

import android.view.View;

import de.cyverix.app.common.data.OverlayCategoryData;
import de.cyverix.app.common.dom.MapOptionsSection;
import de.cyverix.app.map.widget.MapPoiButton;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PoiSectionClickListener implements View.OnClickListener {
    public final MapOptionsSection section;
    public final Map items;
    public final OverlayCategoryData category;
    public final PoiMenuFragment fragment;
    public final String name;
    public final MapPoiButton button;

    public PoiSectionClickListener(PoiMenuFragment fragment, String name, OverlayCategoryData category,
                                   MapPoiButton button, LinkedHashMap items, MapOptionsSection section) {
        this.fragment = fragment;
        this.name = name;
        this.category = category;
        this.button = button;
        this.items = items;
        this.section = section;
    }

    @Override
    public final void onClick(View v) {
        // The arguments go out in the constructor's order, name before category and section last,
        // so a change to either signature has to be made in the other as well.
        PoiMenuFragment.onOverlaySectionButtonClick(fragment, name, category, button, items, section, v);
    }
}
