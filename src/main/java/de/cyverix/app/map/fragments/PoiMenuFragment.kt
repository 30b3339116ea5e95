/*
 * Builds the map options bottom sheet and handles its toggles. After the view is inflated,
 * initTheme styles the sheet and waits for the meeting's overlay categories. It then fills
 * sectionList in one of two ways: a single row of POI category buttons when the screen config has
 * no map option sections, or one titled, horizontally scrolling row per section. A section row
 * holds overlay, track group or generic option buttons, chosen by the section type. Every button's
 * on/off state lives in the activity-scoped viewModel.activationStatusMap, under a key built from
 * the section type and an id. Clicks come back through the companion's static entry points, flip
 * or set that state, persist it with activity.savePrefs, update markers, tracks or map type, and
 * restyle the button.
 */
package de.cyverix.app.map.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.activityViewModels
import coil.load
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import de.cyverix.app.R
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.data.OverlayCategoryData
import de.cyverix.app.common.data.TrackData
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.MapOptionsItem
import de.cyverix.app.common.dom.MapOptionsSection
import de.cyverix.app.common.dom.ScreenAthleteDetail
import de.cyverix.app.common.dom.TrackGroup
import de.cyverix.app.common.widget.MikaTextView
import de.cyverix.app.databinding.FragmentMapOptionsMenuBinding
import de.cyverix.app.favorites.MultiLiveDataObserver
import de.cyverix.app.map.MapHolderActivity
import de.cyverix.app.map.MapViewModel
import de.cyverix.app.map.dom.Icon
import de.cyverix.app.map.widget.MapPoiButton
import de.cyverix.app.map.widget.TrackVisibilityButton
import java.lang.reflect.Field
import java.util.LinkedHashMap

class PoiMenuFragment : BottomSheetDialogFragment() {

    /**
     * Set in onAttach; the cast there throws if the host is not a MapHolderActivity, so the
     * fragment only works inside that activity.
     */
    private lateinit var activity: MapHolderActivity
    /**
     * Assigned in onCreateView, so initTheme and every click handler rely on onCreateView having
     * run first.
     */
    private lateinit var binding: FragmentMapOptionsMenuBinding
    /**
     * Only assigned when arguments exist, so the fragment must be created through newInstance;
     * initTheme reads it unconditionally.
     */
    private lateinit var screenAthleteDetail: ScreenAthleteDetail
    /**
     * Activity-scoped, so activationStatusMap and the marker maps outlive this sheet, and
     * reopening the menu shows the states left by earlier clicks.
     */
    private val viewModel: MapViewModel by activityViewModels()
    private val logTag = "EVT-PRL-1782-PoiMenuFragment"
    /**
     * Read on first use, which happens after onAttach has set activity; null when the meeting
     * config or its global part is missing. The value is then cached for the fragment's lifetime.
     */
    private val trackGroups by lazy { activity.meetingConfig?.global?.trackGroups }

    override fun getTheme(): Int {
        return R.style.Theme_MikaBottomSheetDialog
    }

    companion object {
        /** Colours the group button's bar in the colour of the group's track */
        @JvmStatic
        fun onTrackDataChanged(poiTrackGroupBtn: TrackVisibilityButton, trackData: TrackData?) {
            // Nothing is coloured until track data is present.
            trackData ?: return
            // The CSS colour is passed without its "#", so "#1E90FF" becomes "1E90FF"; gray is the
            // fallback colour for a value that cannot be converted.
            poiTrackGroupBtn.poiButtonBar.setBackgroundColor(
                AppUtils.convertToAndroidColor(
                    trackData.colorCss.replace(
                        "#",
                        ""
                    ), Color.GRAY
                )
            )
        }

        /**
         * Static entry points that take the fragment as first argument and forward to its private
         * handlers, converting the raw map of shapes on the way.
         */
        @JvmStatic
        fun onCloseClick(fragment: PoiMenuFragment, view: View?) = fragment.dismiss()

        @JvmStatic
        fun onOverlayButtonClick(fragment: PoiMenuFragment, categoryData: OverlayCategoryData, poiBtn: MapPoiButton, items: Map<*, *>, view: View?) =
            fragment.onOverlayButtonClick(categoryData, poiBtn, shapes(items), view)

        @JvmStatic
        fun onOverlaySectionButtonClick(fragment: PoiMenuFragment, ctrlPrefixedKey: String, categoryData: OverlayCategoryData, poiBtn: MapPoiButton,
                                        items: Map<*, *>, mapOptionsSection: MapOptionsSection, view: View?) =
            fragment.onOverlaySectionButtonClick(ctrlPrefixedKey, categoryData, poiBtn, shapes(items), mapOptionsSection, view)

        /**
         * The entry cast is unchecked, so a key that is not a String or a value that is not a
         * TrackGroup only fails later, where the entry is used as such.
         */
        @JvmStatic
        fun onTrackGroupButtonClick(fragment: PoiMenuFragment, ctrlPrefixedKey: String, trackGroup: Map.Entry<*, *>, button: TrackVisibilityButton,
                                    items: Map<*, *>, mapOptionsSection: MapOptionsSection, view: View?) =
            @Suppress("UNCHECKED_CAST")
            fragment.onTrackGroupButtonClick(ctrlPrefixedKey, trackGroup as Map.Entry<String, TrackGroup>, button, shapes(items), mapOptionsSection, view)

        @JvmStatic
        fun onMapStyleItemClick(fragment: PoiMenuFragment, sectionRowPoi: LinearLayout, mapOptionsItem: MapOptionsItem, mapOptionsSection: MapOptionsSection,
                                items: Map<*, *>, view: View?) =
            fragment.onMapStyleItemClick(sectionRowPoi, mapOptionsItem, mapOptionsSection, shapes(items), view)

        /** The button shapes that the Java routers hand over as a raw map */
        @Suppress("UNCHECKED_CAST")
        private fun shapes(items: Map<*, *>) = items as HashMap<String, MaterialShapeDrawable>

        /**
         * Packs the screen config as a Serializable under the activity's key; onCreate reads it
         * back from the same key.
         */
        fun newInstance(module: ScreenAthleteDetail): PoiMenuFragment {
            val fragment = PoiMenuFragment()
            val args = Bundle()
            args.putSerializable(
                MapHolderActivity.KEY_MAP_SCREEN_ATHLETE_DETAIL_CONFIG,
                module
            )
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept as the concrete activity type for meetingId, configs, getI18nString and savePrefs,
        // all used while building and on clicks.
        activity = context as MapHolderActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null)
            // A missing or wrong-typed value under the key makes this cast throw.
            screenAthleteDetail =
                requireArguments().getSerializable(MapHolderActivity.KEY_MAP_SCREEN_ATHLETE_DETAIL_CONFIG) as ScreenAthleteDetail
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to the container here; the dialog hosts the returned root view.
        binding = FragmentMapOptionsMenuBinding.inflate(inflater, container, false)
        initTheme()
        return binding.root
    }

    /**
     * Styles the sheet, then builds all sections inside the callback that receives the overlay
     * categories, so sectionList stays empty until those categories arrive.
     */
    private fun initTheme() {
        // Caps the scroll area at six tenths of the full display height once it has been measured.
        // With a 2400 px display, 2400 * 6 / 10 = 1440, so a menu measured at 1800 px is shrunk to
        // 1440 and scrolls; a shorter one keeps its height.
        binding.poiMenuScrollView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first so the one-off height change does not run again on the layout
                    // passes that follow.
                    binding.poiMenuScrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val sixTenthScreenHeight =
                        Resources.getSystem().displayMetrics.heightPixels * 6 / 10
                    if (binding.poiMenuScrollView.measuredHeight > sixTenthScreenHeight) {
                        binding.poiMenuScrollView.layoutParams.height = sixTenthScreenHeight
                    }
                }
            })

        binding.poiMenuScrollView.isVerticalScrollBarEnabled = false
        // The sheet can only be dragged while the content is scrolled to its top. Otherwise a
        // downward swipe inside a scrolled list would pull the sheet down instead of scrolling
        // back.
        binding.poiMenuScrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            val sheetDialog = dialog as BottomSheetDialog
            sheetDialog.behavior.isDraggable =
                !binding.poiMenuScrollView.canScrollVertically(-1)
        }

        // The navigation bar is only recoloured when the dialog already has a window; globalConfig
        // must not be null here, or the !! throws.
        val window = this.dialog?.window
        if (window != null) {
            val navBarColor = activity.globalConfig!!.getColor(
                19,
                Color.BLACK
            )
            window.navigationBarColor = navBarColor
        }

        val pad = resources.getDimension(R.dimen.default_content_padding_small).toInt()
        binding.root.setPadding(pad, pad, pad, pad)
        binding.root.setBackgroundColor(
            screenAthleteDetail.getColor(
                7,
                Color.DKGRAY
            )
        )
        binding.mapOptionsMenuClose.setImageResource(R.drawable.ic_baseline_close_24)
        binding.mapOptionsMenuClose.setBackgroundColor(Color.TRANSPARENT)
        binding.mapOptionsMenuClose.setColorFilter(
            screenAthleteDetail.getColor(
                8,
                Color.WHITE
            ), PorterDuff.Mode.SRC_ATOP
        )
        // The close button's clicks go through ViewClickDispatcher together with this fragment.
        binding.mapOptionsMenuClose.setOnClickListener(ViewClickDispatcher(0, this))

        val categories =
            viewModel.getOverlayCategories(activity.meetingId!!)
        AppUtils.observeOnce(categories, viewLifecycleOwner, { categoryList ->
            if (screenAthleteDetail.mapOptions.isEmpty()) {
                // Shapes of the poi item buttons: corner radius, fill & border
                val drawableMapCtrl = LinkedHashMap<String, MaterialShapeDrawable>()
                // Only background shapes are made here, and buttons get null colours, so this mode
                // has no foreground border shapes.
                drawableMapCtrl["activeBg"] =
                    MaterialShapeDrawable()
                drawableMapCtrl["activeBg"]!!.setCornerSize(AppUtils.convertDpToPixel(10.0f))
                drawableMapCtrl["inactiveBg"] =
                    MaterialShapeDrawable()
                drawableMapCtrl["inactiveBg"]!!.setCornerSize(AppUtils.convertDpToPixel(10.0f))

                // When the fragment is already detached, the shapes keep the default fill and the
                // active border is not drawn.
                if (context != null) {
                    // Fill colours, and a border around the active item
                    drawableMapCtrl["activeBg"]!!.setFillColor(
                        ColorStateList.valueOf(
                            context!!.getColor(R.color.colorMapOptionsItemBgActive)
                        )
                    )
                    drawableMapCtrl["activeBg"]!!.setStroke(
                        AppUtils.convertDpToPixel(3f),
                        ColorStateList.valueOf(
                            context!!.getColor(R.color.colorMapOptionsItemBorder)
                        )
                    )
                    drawableMapCtrl["inactiveBg"]!!.setFillColor(
                        ColorStateList.valueOf(
                            context!!.getColor(R.color.colorMapOptionsItemBgInactive)
                        )
                    )
                }

                val sectionTitle = MikaTextView(activity)
                sectionTitle.setPadding(pad, pad, pad, 0)
                sectionTitle.text = getString(R.string.poi_marker_title)
                sectionTitle.setTextAppearance(R.style.TextAppearance_MaterialComponents_Headline6)
                sectionTitle.setTextColor(
                    screenAthleteDetail.getColor(
                        8,
                        Color.LTGRAY
                    )
                )
                binding.sectionList.addView(sectionTitle)

                val sectionRowPoi = LinearLayout(context)
                sectionRowPoi.orientation = LinearLayout.HORIZONTAL
                sectionRowPoi.setPadding(0, 0, 0, pad)
                binding.sectionList.addView(sectionRowPoi)

                // Fixed categories are never offered. A category without a settings icon URL is
                // skipped before it gets a state entry.
                for (categoryData in categoryList) {
                    if (!categoryData.fixed) {
                        val poiIconUrl = getPoiIconUrl(categoryData.id, Icon.KEY_SETTINGS)
                        if (poiIconUrl == null || poiIconUrl.isBlank()) {
                            Log.d(logTag, "POI icon url is empty")
                            continue
                        }
                        // A state is only seeded from defaultActive the first time a category is
                        // seen; later openings keep the toggled value.
                        if (viewModel.activationStatusMap[categoryData.id] == null) {
                            viewModel.activationStatusMap[categoryData.id] =
                                categoryData.defaultActive
                        }
                        val poiBtn = MapPoiButton(activity)
                        poiBtn.poiButtonImage.load(poiIconUrl)
                        poiBtn.poiButtonText.text = categoryData.title
                        // Cannot be null, since the entry was seeded just above if it was missing.
                        val defaultActive = viewModel.activationStatusMap[categoryData.id]!!
                        poiBtn.setButtonStyle(drawableMapCtrl, defaultActive, null)
                        // The listener gets the same shape map, so the click handler restyles with
                        // the shapes that built the button; all buttons in the row share these
                        // drawables.
                        poiBtn.setOnClickListener(PoiButtonClickListener(this, categoryData, poiBtn, drawableMapCtrl))
                        sectionRowPoi.addView(poiBtn)
                    }
                }
            } else {
                // Each section gets a title, its own row and its own shape map, so the colours and
                // radii of one section never leak into another.
                for (mapOptionsSection in screenAthleteDetail.mapOptions) {
                    // Create row for options
                    val sectionTitle = MikaTextView(activity)
                    sectionTitle.setPadding(pad, pad, pad, 0)
                    // Section captions are keys resolved through the activity's I18N lookup, not
                    // literal text.
                    sectionTitle.text = activity.getI18nString(mapOptionsSection.caption)
                    sectionTitle.setTextAppearance(
                        R.style.TextAppearance_MaterialComponents_Headline6
                    )
                    sectionTitle.setTextColor(
                        screenAthleteDetail.getColor(
                            8,
                            Color.LTGRAY
                        )
                    )
                    binding.sectionList.addView(sectionTitle)

                    val sectionRowPoi = LinearLayout(context)
                    sectionRowPoi.orientation = LinearLayout.HORIZONTAL

                    // Shapes of the poi item buttons: corner radius, fill & border
                    val drawableMapCtrlBase = LinkedHashMap<String, MaterialShapeDrawable>()
                    drawableMapCtrlBase["activeBg"] =
                        MaterialShapeDrawable()
                    drawableMapCtrlBase["activeBg"]!!.setCornerSize(
                        AppUtils.convertDpToPixel(mapOptionsSection.cornerRadius)
                    )
                    drawableMapCtrlBase["activeBg"]!!.setFillColor(
                        ColorStateList.valueOf(
                            AppUtils.extractColor(mapOptionsSection.colors, 1, Color.MAGENTA)
                        )
                    )
                    drawableMapCtrlBase["inactiveBg"] =
                        MaterialShapeDrawable()
                    drawableMapCtrlBase["inactiveBg"]!!.setCornerSize(
                        AppUtils.convertDpToPixel(mapOptionsSection.cornerRadius)
                    )
                    drawableMapCtrlBase["inactiveBg"]!!.setFillColor(
                        ColorStateList.valueOf(
                            AppUtils.extractColor(mapOptionsSection.colors, 0, Color.DKGRAY)
                        )
                    )

                    drawableMapCtrlBase["activeFg"] =
                        MaterialShapeDrawable()
                    drawableMapCtrlBase["activeFg"]!!.setCornerSize(
                        AppUtils.convertDpToPixel(mapOptionsSection.cornerRadius)
                    )
                    drawableMapCtrlBase["activeFg"]!!.setFillColor(
                        ColorStateList.valueOf(Color.TRANSPARENT)
                    )
                    drawableMapCtrlBase["activeFg"]!!.setStroke(
                        AppUtils.convertDpToPixel(mapOptionsSection.borderWidth),
                        ColorStateList.valueOf(
                            AppUtils.extractColor(mapOptionsSection.colors, 5, Color.WHITE)
                        )
                    )

                    drawableMapCtrlBase["inactiveFg"] =
                        MaterialShapeDrawable()
                    drawableMapCtrlBase["inactiveFg"]!!.setCornerSize(
                        AppUtils.convertDpToPixel(mapOptionsSection.cornerRadius)
                    )
                    drawableMapCtrlBase["inactiveFg"]!!.setFillColor(
                        ColorStateList.valueOf(Color.TRANSPARENT)
                    )
                    drawableMapCtrlBase["inactiveFg"]!!.setStroke(
                        AppUtils.convertDpToPixel(mapOptionsSection.borderWidth),
                        ColorStateList.valueOf(
                            AppUtils.extractColor(mapOptionsSection.colors, 4, Color.BLACK)
                        )
                    )

                    // The section type doubles as the prefix of each button's state key, so keys
                    // from different sections stay apart.
                    if (mapOptionsSection.type == MapViewModel.OVERLAY_PREFIX) {
                        for (categoryData in categoryList) {
                            if (!categoryData.fixed) {
                                // For a category with id "42" the key is OVERLAY_PREFIX followed
                                // by "42"; this exact key is passed to the click listener to be
                                // toggled later.
                                val ctrlPrefixedKey =
                                    MapViewModel.OVERLAY_PREFIX + categoryData.id
                                if (viewModel.activationStatusMap[ctrlPrefixedKey] == null) {
                                    viewModel.activationStatusMap[ctrlPrefixedKey] =
                                        categoryData.defaultActive
                                }
                                // The icon depends on the current state; the click handler swaps
                                // it the same way after each toggle.
                                val iconType =
                                    if (viewModel.activationStatusMap[ctrlPrefixedKey]!!)
                                        Icon.KEY_SETTINGS_ACTIVE
                                    else Icon.KEY_SETTINGS
                                val poiIconUrl =
                                    getPoiIconUrl(categoryData.id, iconType)
                                if (poiIconUrl == null || poiIconUrl.isBlank()) {
                                    Log.d(logTag, "POI icon url is empty")
                                    continue
                                }
                                val poiBtn = MapPoiButton(activity)
                                poiBtn.poiButtonImage.load(poiIconUrl)
                                // Label colour comes from the section's colour at index 3, with
                                // yellow as the fallback.
                                poiBtn.poiButtonText.setTextColor(
                                    mapOptionsSection.getColor(3, Color.YELLOW)
                                )
                                poiBtn.poiButtonText.text = categoryData.title
                                val defaultActive =
                                    viewModel.activationStatusMap[ctrlPrefixedKey]!!
                                poiBtn.setButtonStyle(
                                    drawableMapCtrlBase,
                                    defaultActive,
                                    mapOptionsSection.colors
                                )
                                poiBtn.setOnClickListener(
                                    PoiSectionClickListener(this, ctrlPrefixedKey, categoryData, poiBtn, drawableMapCtrlBase, mapOptionsSection)
                                )
                                sectionRowPoi.addView(poiBtn)
                            }
                        }
                    } else if (mapOptionsSection.type == MapViewModel.TRACK_GROUP_PREFIX) {
                        // Build the list of track groups and participants' favorites that have defined
                        // default active group visibility
                        if (trackGroups != null) {
                            // A lazy delegated property cannot be smart-cast, hence the repeated
                            // !! after the null check.
                            for (trackGroup in trackGroups!!) {
                                // Count the favorites in this track group
                                var amountFavorites = 0
                                // Counts participants whose track is one of the group's tracks.
                                // With tracks [A, B] and participants p1→A, p2→A, p3→C the count
                                // is 2. A group whose tracks list is null makes the !! throw.
                                for (trackId in trackGroup.value.tracks!!) {
                                    for (participantTrack in
                                    viewModel.idParticipantToTrackId) {
                                        if (trackId == participantTrack.value) {
                                            amountFavorites++
                                        }
                                    }
                                }
                                val ctrlPrefixedKey =
                                    MapViewModel.TRACK_GROUP_PREFIX + trackGroup.key
                                // Seeded once: a group starts visible when it contains any
                                // favourite or is marked defaultActive in its options.
                                if (viewModel.activationStatusMap[ctrlPrefixedKey] == null) {
                                    viewModel.activationStatusMap[ctrlPrefixedKey] =
                                        amountFavorites > 0 || trackGroup.value.options.defaultActive
                                }
                                // Icons come from the group's own assets, picked by the current
                                // state; a group without that asset gets no button.
                                val iconAssetKey =
                                    if (viewModel.activationStatusMap[ctrlPrefixedKey]!!) "imgMapOptionsIconActive"
                                    else "imgMapOptionsIconInactive"
                                val iconAssetUrl =
                                    trackGroup.value.getAssetUrl(iconAssetKey)
                                if (iconAssetUrl == null || iconAssetUrl.isBlank()) {
                                    Log.d(logTag, "POI icon url is empty")
                                    continue
                                }
                                val poiTrackGroupBtn = TrackVisibilityButton(activity)
                                poiTrackGroupBtn.poiButtonImage.load(AppUtils.getImageUrl(iconAssetUrl))

                                // Adjust the track group button when the track data arrives observing the track of one track group
                                AppUtils.observeOnce(
                                    viewModel.getTrackDataForIdTrackAndIdMeeting(
                                        activity.meetingId!!, trackGroup.value.tracks!![0]
                                    ),
                                    viewLifecycleOwner,
                                    MultiLiveDataObserver(2, poiTrackGroupBtn)::onChanged
                                )
                                poiTrackGroupBtn.poiButtonTitle.text = trackGroup.value.title
                                poiTrackGroupBtn.poiButtonSubtitle.text =
                                    trackGroup.value.subtitle
                                // Drops the top and side padding but keeps the bottom, so the
                                // image reaches the button's upper edges.
                                poiTrackGroupBtn.setPadding(
                                    0,
                                    0,
                                    0,
                                    poiTrackGroupBtn.paddingBottom
                                )
                                poiTrackGroupBtn.poiButtonImage.layoutParams =
                                    ConstraintLayout.LayoutParams(
                                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                                    )

                                // Uses the section's corner radius so the image's rounded top
                                // corners line up with the background shape.
                                val radius =
                                    AppUtils.convertDpToPixel(mapOptionsSection.cornerRadius)
                                // Rounded top corners, square bottom corners
                                val groupBtnShape = ShapeAppearanceModel().toBuilder()
                                    .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                                    .setTopRightCorner(CornerFamily.ROUNDED, radius)
                                    .setBottomLeftCorner(CornerFamily.CUT, 0f)
                                    .setBottomRightCorner(CornerFamily.CUT, 0f)
                                    .build()
                                poiTrackGroupBtn.poiButtonImage.shapeAppearanceModel =
                                    groupBtnShape

                                val defaultActive =
                                    viewModel.activationStatusMap[ctrlPrefixedKey]!!
                                poiTrackGroupBtn.setButtonStyle(
                                    drawableMapCtrlBase,
                                    defaultActive,
                                    mapOptionsSection.colors
                                )
                                // A group holding favourites gets a tinted overlay and a count
                                // badge; its click only shows a toast and never toggles, so it
                                // cannot be hidden from this menu.
                                if (amountFavorites > 0) {
                                    val gradientDrawable = GradientDrawable()

                                    // GradientDrawable radii are x/y pairs for top-left,
                                    // top-right, bottom-right and bottom-left, so only the top
                                    // corners are rounded, matching groupBtnShape.
                                    gradientDrawable.cornerRadii =
                                        floatArrayOf(
                                            radius,
                                            radius,
                                            radius,
                                            radius,
                                            0F,
                                            0F,
                                            0F,
                                            0F
                                        )
                                    gradientDrawable.color = ColorStateList.valueOf(
                                        AppUtils.convertCSSToAndroidColor("#55000000", Color.RED)
                                    )
                                    poiTrackGroupBtn.poiButtonImage.foreground =
                                        gradientDrawable
                                    poiTrackGroupBtn.setFavoritesCircle(amountFavorites)
                                    poiTrackGroupBtn.setOnClickListener {
                                        showTrackGroupFavoritesToast(amountFavorites)
                                    }
                                } else {
                                    // Only groups without favourites can be toggled, through the
                                    // listener that receives this key and the group entry.
                                    poiTrackGroupBtn.setOnClickListener(
                                        TrackVisibilityClickListener(this, ctrlPrefixedKey, trackGroup, poiTrackGroupBtn, drawableMapCtrlBase, mapOptionsSection)
                                    )
                                }
                                sectionRowPoi.addView(poiTrackGroupBtn)
                            }
                        }
                    } else {
                        // Any other section type lists its own items. The key is the type followed
                        // by the item key, so a "_mapstyle" section with item "x" uses "_mapstyle"
                        // + "x".
                        for (mapOptionsItem in mapOptionsSection.items) {
                            val ctrlPrefixedKey =
                                mapOptionsSection.type + mapOptionsItem.key
                            if (viewModel.activationStatusMap[ctrlPrefixedKey] == null) {
                                // Seeded once: only the item whose key equals the current map type
                                // starts active. With items "a" and "b" and current type "b", just
                                // "b" is on.
                                viewModel.activationStatusMap[ctrlPrefixedKey] =
                                    mapOptionsItem.key == viewModel.currentMapType.value
                            }

                            // Item icons come from the item's own asset map, not from the POI icon
                            // URLs used by overlay buttons.
                            var poiIconUrl: String?
                            if (viewModel.activationStatusMap[ctrlPrefixedKey]!!) {
                                poiIconUrl = mapOptionsItem.assets["iconActive"]
                            } else {
                                poiIconUrl = mapOptionsItem.assets["iconInactive"]
                            }
                            if (poiIconUrl == null || poiIconUrl.isBlank()) {
                                Log.d(logTag, "POI icon url is empty")
                                continue
                            }
                            val poiBtn = MapPoiButton(activity)
                            poiBtn.poiButtonImage.load(AppUtils.getImageUrl(poiIconUrl))

                            // Make map style icon fit the entire button
                            if (mapOptionsSection.type == "_mapstyle") {
                                // The tag holds the item key; onMapStyleItemClick rebuilds each
                                // button's state key from it. Only "_mapstyle" items get this tag
                                // and a click listener.
                                poiBtn.tag = mapOptionsItem.key
                                poiBtn.setPadding(0, 0, 0, poiBtn.paddingBottom)
                                poiBtn.poiButtonImage.layoutParams =
                                    LinearLayoutCompat.LayoutParams(
                                        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                                    )

                                val radius =
                                    AppUtils.convertDpToPixel(mapOptionsSection.cornerRadius)
                                // Rounded top corners, square bottom corners
                                val groupBtnShape = ShapeAppearanceModel().toBuilder()
                                    .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                                    .setTopRightCorner(CornerFamily.ROUNDED, radius)
                                    .setBottomLeftCorner(CornerFamily.CUT, 0f)
                                    .setBottomRightCorner(CornerFamily.CUT, 0f)
                                    .build()
                                poiBtn.poiButtonImage.shapeAppearanceModel =
                                    groupBtnShape


                                poiBtn.setOnClickListener(
                                    PoiOptionsItemClickListener(this, sectionRowPoi, mapOptionsItem, mapOptionsSection, drawableMapCtrlBase)
                                )
                            }
                            poiBtn.poiButtonText.text =
                                activity.getI18nString(mapOptionsItem.caption)

                            val defaultActive = viewModel.activationStatusMap[ctrlPrefixedKey]!!
                            poiBtn.setButtonStyle(
                                drawableMapCtrlBase,
                                defaultActive,
                                mapOptionsSection.colors
                            )
                            sectionRowPoi.addView(poiBtn)
                        }
                    }
                    // Each non-empty row is wrapped in a horizontal scroll view so that a long row
                    // scrolls sideways.
                    val sv = HorizontalScrollView(context)
                    sv.setPadding(0, 0, 0, pad)
                    sv.isHorizontalScrollBarEnabled = false
                    // From Android Q the thumb drawable can be set directly. Older versions reach
                    // the view's internal scroll cache and scroll bar by reflection; any failure
                    // there is printed and the default thumb stays.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val faded =
                            screenAthleteDetail.getColor(
                                8,
                                Color.LTGRAY
                            )
                        sv.setHorizontalScrollbarThumbDrawable(ColorDrawable(faded))
                    } else {
                        try {
                            val mScrollCache: Field =
                                View::class.java.getDeclaredField("mScrollCache")
                            mScrollCache.isAccessible = true
                            val scrollCache = mScrollCache[sv]
                            val scrollBarField =
                                scrollCache?.javaClass?.getDeclaredField("scrollBar")
                            scrollBarField?.isAccessible = true
                            val scrollBar = scrollBarField?.get(scrollCache)
                            val method = scrollBar?.javaClass?.getDeclaredMethod(
                                "setHorizontalThumbDrawable", Drawable::class.java
                            )
                            method?.isAccessible = true

                            val shapeDrawable = ShapeDrawable(RectShape())
                            shapeDrawable.paint.color =
                                screenAthleteDetail.getColor(
                                    8,
                                    Color.LTGRAY
                                )
                            method?.invoke(scrollBar, shapeDrawable)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // An empty row hides this section's title and the last ImageView already in
                    // sectionList, the separator added after the section before it.
                    if (sectionRowPoi.childCount <= 0) {
                        // Hide the separator and the section title
                        binding.sectionList.children.filterIsInstance<ImageView>()
                            .lastOrNull()?.visibility = View.GONE
                        // The row is left out, so no scroll view is added for an empty section.
                        sectionTitle.visibility = View.GONE
                    } else {
                        sv.addView(sectionRowPoi)
                        binding.sectionList.addView(sv)
                    }
                    // A separator follows every section but the last. It is the only plain
                    // ImageView added to sectionList, which is why the empty-row branch can find
                    // the previous one that way.
                    if (mapOptionsSection != screenAthleteDetail.mapOptions.last()) {
                        val separator = ImageView(context)
                        val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        // The margins and the 1 px height are raw pixels, not dp.
                        params.setMargins(4, 16, 4, 8)
                        params.height = 1 /* px */
                        separator.layoutParams = params
                        separator.setBackgroundColor(
                            screenAthleteDetail.getColor(
                                8,
                                Color.LTGRAY
                            )
                        )
                        binding.sectionList.addView(separator)
                    }
                }
            }
        })
    }

    /**
     * Flat-row toggle: flips the bare category id, shows or hides every marker of that category to
     * match, and restyles the button. Null marker entries are skipped.
     */
    private fun onOverlayButtonClick(
        categoryData: OverlayCategoryData,
        poiBtn: MapPoiButton,
        drawableMapCtrlBase: HashMap<String, MaterialShapeDrawable>,
        view: View?
    ) {
        switchStatus(categoryData.id)
        val poiMarkers = viewModel.poiMarkerMap[categoryData.id]
        if (poiMarkers != null) {
            for (poiMarker in poiMarkers) {
                poiMarker?.isVisible = viewModel.activationStatusMap[categoryData.id]!!
            }
        }
        val defaultActive = viewModel.activationStatusMap[categoryData.id]!!
        poiBtn.setButtonStyle(drawableMapCtrlBase, defaultActive, null)
    }

    /**
     * Section toggle: flips the prefixed key but looks markers up by the bare category id, since
     * poiMarkerMap is keyed that way. The icon is reloaded for the new state; a missing URL keeps
     * the old icon.
     */
    private fun onOverlaySectionButtonClick(
        ctrlPrefixedKey: String,
        categoryData: OverlayCategoryData,
        poiBtn: MapPoiButton,
        drawableMapCtrlBase: HashMap<String, MaterialShapeDrawable>,
        mapOptionsSection: MapOptionsSection,
        view: View?
    ) {
        switchStatus(ctrlPrefixedKey)
        val poiMarkers = viewModel.poiMarkerMap[categoryData.id]
        if (poiMarkers != null) {
            for (poiMarker in poiMarkers) {
                poiMarker?.isVisible = viewModel.activationStatusMap[ctrlPrefixedKey]!!
            }
        }
        val iconType =
            if (viewModel.activationStatusMap[ctrlPrefixedKey]!!)
                Icon.KEY_SETTINGS_ACTIVE
            else Icon.KEY_SETTINGS
        val poiIconUrl = getPoiIconUrl(categoryData.id, iconType)
        if (poiIconUrl != null && !poiIconUrl.isBlank()) {
            poiBtn.poiButtonImage.load(poiIconUrl)
        }
        val defaultActive = viewModel.activationStatusMap[ctrlPrefixedKey]!!
        poiBtn.setButtonStyle(drawableMapCtrlBase, defaultActive, mapOptionsSection.colors)
    }

    /**
     * Flips the group's state before updateTracksForGroup runs, so the view model receives the
     * group after its entry has changed; then restyles the button.
     */
    private fun onTrackGroupButtonClick(
        ctrlPrefixedKey: String,
        trackGroup: Map.Entry<String, TrackGroup>,
        poiTrackGroupBtn: TrackVisibilityButton,
        drawableMapCtrlBase: HashMap<String, MaterialShapeDrawable>,
        mapOptionsSection: MapOptionsSection,
        view: View?
    ) {
        switchStatus(ctrlPrefixedKey)
        viewModel.updateTracksForGroup(trackGroup)
        val defaultActive = viewModel.activationStatusMap[ctrlPrefixedKey]!!
        poiTrackGroupBtn.setButtonStyle(
            drawableMapCtrlBase,
            defaultActive,
            mapOptionsSection.colors
        )
    }

    /**
     * Makes the section behave like a radio group: each stored key starting with the section type
     * is set true only for the chosen item, and every one is saved. Choosing "y" from "x" and "y"
     * turns "x" off and "y" on. Only keys already seeded at build time are touched.
     */
    private fun onMapStyleItemClick(
        sectionRowPoi: LinearLayout,
        mapOptionsItem: MapOptionsItem,
        mapOptionsSection: MapOptionsSection,
        drawableMapCtrlBase: HashMap<String, MaterialShapeDrawable>,
        view: View?
    ) {
        for (ctrlEntry in viewModel.activationStatusMap) {
            if (ctrlEntry.key.startsWith(mapOptionsSection.type)) {
                viewModel.activationStatusMap[ctrlEntry.key] =
                    ctrlEntry.key == mapOptionsSection.type + mapOptionsItem.key
                activity.savePrefs(ctrlEntry.key, viewModel.activationStatusMap[ctrlEntry.key]!!)
            }
        }
        // Restyles buttons by their tag; a button whose rebuilt key has no state entry is left as
        // it is.
        sectionRowPoi.children.filterIsInstance<MapPoiButton>().forEach { poiBtn ->
            val defaultActive =
                viewModel.activationStatusMap[mapOptionsSection.type + poiBtn.tag]
            if (defaultActive != null) {
                poiBtn.setButtonStyle(
                    drawableMapCtrlBase,
                    defaultActive, mapOptionsSection.colors
                )
            }
        }
        // Set last, after all states are saved and restyled, so the new map type follows the
        // buttons.
        viewModel.currentMapType.value = mapOptionsItem.key
    }

    /**
     * Returns "" whenever the category has no icon entry or the key is none of the three icon
     * kinds; each case is logged. Callers treat a blank result as "skip" or "keep the old icon".
     */
    private fun getPoiIconUrl(poiCategoryId: String, key: String): String {
        var poiIconUrl = ""
        if (viewModel.poiIconUrlMap[poiCategoryId] != null) {
            when (key) {
                Icon.KEY_SETTINGS_ACTIVE -> {
                    poiIconUrl = viewModel.poiIconUrlMap[poiCategoryId]!!.settingsActive
                }
                Icon.KEY_SETTINGS -> {
                    poiIconUrl = viewModel.poiIconUrlMap[poiCategoryId]!!.settings
                }
                Icon.KEY_MARKER -> {
                    poiIconUrl = viewModel.poiIconUrlMap[poiCategoryId]!!.marker
                }
                else -> {
                    Log.w(logTag, "POI icon key '${key}' not defined")
                }
            }
        } else {
            Log.w(logTag, "POI icon categoryId '${poiCategoryId}' not initialized")
        }
        return poiIconUrl
    }

    /**
     * Only flips keys that already exist. A missing key is left out of the map and not saved,
     * which is why every button seeds its entry while the menu is built.
     */
    private fun switchStatus(key: String) {
        val oldStatus = viewModel.activationStatusMap[key]
        if (oldStatus != null) {
            viewModel.activationStatusMap[key] = !oldStatus
            activity.savePrefs(key, !oldStatus)
        }
    }

    private fun showTrackGroupFavoritesToast(amountFavorites: Int) {
        // A count above one picks the plural message; one picks the singular. The count is then
        // formatted into the translated text.
        val messageKey =
            if (amountFavorites > 1) I18N.Key.TRACK_GROUP_MESSAGE_NA
            else I18N.Key.TRACK_GROUP_MESSAGE_NA_SINGULAR
        Toast.makeText(
            activity,
            AppUtils.formatString(activity.getI18nString(messageKey), amountFavorites.toString()),
            Toast.LENGTH_SHORT
        ).show()
    }
}

/** The POI icon URLs of a category, "" when missing: settings, settings_active and marker */
private val Triple<String?, String?, String?>.settings: String get() = first ?: ""
/**
 * The second element is the active settings icon, which getPoiIconUrl reads for
 * Icon.KEY_SETTINGS_ACTIVE.
 */
private val Triple<String?, String?, String?>.settingsActive: String get() = second ?: ""
/**
 * The third element is the marker icon, read for Icon.KEY_MARKER; a null part reads as "".
 */
private val Triple<String?, String?, String?>.marker: String get() = third ?: ""
