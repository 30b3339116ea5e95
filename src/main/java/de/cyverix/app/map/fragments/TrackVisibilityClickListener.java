/*
 * Connects a track visibility button to PoiMenuFragment. It stores the group name, its map entry,
 * the button, the item map and the options section, then forwards them with the clicked view on
 * each click.
 */
package de.cyverix.app.map.fragments;

import android.view.View;

import de.cyverix.app.common.dom.MapOptionsSection;
import de.cyverix.app.map.widget.TrackVisibilityButton;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TrackVisibilityClickListener implements View.OnClickListener {
    public final Map items;
    /**
     * A raw Map.Entry, so its key and value types are not checked here; the static handler decides
     * what they hold.
     */
    public final Map.Entry entry;
    public final MapOptionsSection section;
    public final PoiMenuFragment fragment;
    public final String name;
    public final TrackVisibilityButton button;

    public TrackVisibilityClickListener(PoiMenuFragment fragment, String name, Map.Entry entry,
                                        TrackVisibilityButton button, LinkedHashMap items,
                                        MapOptionsSection section) {
        this.fragment = fragment;
        this.name = name;
        this.entry = entry;
        this.button = button;
        this.items = items;
        this.section = section;
    }

    @Override
    public final void onClick(View v) {
        PoiMenuFragment.onTrackGroupButtonClick(fragment, name, entry, button, items, section, v);
    }
}
