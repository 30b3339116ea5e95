/*
 * Wraps the map options menu layout: a LinearLayout root with a close button, a scroll view and a
 * section list. inflate is the only entry point; it has no bind method and no one-argument
 * overload.
 */
package de.cyverix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.cyverix.app.R;

/**
 * View binding of fragment_map_options_menu.
 */
public final class FragmentMapOptionsMenuBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton mapOptionsMenuClose;

  @NonNull
  public final ScrollView poiMenuScrollView;

  /**
   * Typed as LinearLayout, so callers can add section rows to it as children.
   */
  @NonNull
  public final LinearLayout sectionList;

  private FragmentMapOptionsMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageButton mapOptionsMenuClose,
      @NonNull ScrollView poiMenuScrollView, @NonNull LinearLayout sectionList) {
    this.rootView = rootView;
    this.mapOptionsMenuClose = mapOptionsMenuClose;
    this.poiMenuScrollView = poiMenuScrollView;
    this.sectionList = sectionList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMapOptionsMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the call returns the layout root itself. It attaches by hand only when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_map_options_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root must be a LinearLayout or the cast throws. The three children are looked up once in
    // the new root.
    return new FragmentMapOptionsMenuBinding((LinearLayout) root, root.findViewById(R.id.mapOptionsMenuClose),
        root.findViewById(R.id.poiMenuScrollView), root.findViewById(R.id.sectionList));
  }
}
