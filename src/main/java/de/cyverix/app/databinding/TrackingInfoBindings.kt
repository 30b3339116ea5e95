/*
 * Holds inflateLayout and the bindings of the tracking info screen and its section rows.
 * inflateLayout inflates detached and then adds the view to the parent itself, so it always
 * returns the layout's own root. It throws NullPointerException when attaching with a null parent.
 * Each binding has a private constructor that looks up its views in that root once. Each also has
 * a companion inflate, the only way in, which defaults to no parent and no attaching.
 */
package de.cyverix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.switchmaterial.SwitchMaterial
import de.cyverix.app.R
import de.cyverix.app.common.widget.MikaButton
import de.cyverix.app.common.widget.RaceTimeTextView

/** Inflates [layout], attached to [parent] when asked */
internal fun inflateLayout(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View =
    inflater.inflate(layout, parent, false).also { if (attachToParent) parent!!.addView(it) }

/** View binding of fragment_tracking_info */
class FragmentTrackingInfoBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * trackingInfoMain is the screen's main view, kept as a plain View.
     */
    val trackingInfoMain: View = rootView.findViewById(R.id.trackingInfoMain)
    /**
     * The ViewGroup type lets this view serve as the parent argument of the section bindings'
     * inflate methods below.
     */
    val trackingInfoSection0: ViewGroup = rootView.findViewById(R.id.trackingInfoSection0)
    /**
     * Also a ViewGroup, so section rows can be inflated into it and attached in one call.
     */
    val trackingRaceInfoSectionList: ViewGroup = rootView.findViewById(R.id.trackingRaceInfoSectionList)

    /**
     * Returns the root that inflateLayout returned, never the parent.
     */
    override fun getRoot(): View = rootView

    companion object {
        /**
         * JvmStatic with JvmOverloads gives Java callers static inflate(inflater),
         * inflate(inflater, parent) and inflate(inflater, parent, attach). Kotlin callers use the
         * defaults directly.
         */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            FragmentTrackingInfoBinding(inflateLayout(inflater, R.layout.fragment_tracking_info, parent, attachToParent))
    }
}

/** View binding of info_section_race_time */
class InfoSectionRaceTimeBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The section layouts reuse the ids infoSectionHeader, infoSectionContent and divider, so each
     * binding looks them up under the same names in its own root.
     */
    val infoSectionHeader: TextView = rootView.findViewById(R.id.infoSectionHeader)
    /**
     * The value here is a RaceTimeTextView rather than a plain TextView, so the section can use
     * that class's own members.
     */
    val infoSectionRaceTimeTextView: RaceTimeTextView = rootView.findViewById(R.id.infoSectionRaceTimeTextView)
    val divider: View = rootView.findViewById(R.id.divider)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Same overload set as the other bindings: it can be inflated alone, or into a parent and
         * attached when the flag is true.
         */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            InfoSectionRaceTimeBinding(inflateLayout(inflater, R.layout.info_section_race_time, parent, attachToParent))
    }
}

/** View binding of info_section_default */
class InfoSectionDefaultBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The default section pairs a header with a content text.
     */
    val infoSectionHeader: TextView = rootView.findViewById(R.id.infoSectionHeader)
    val infoSectionContent: TextView = rootView.findViewById(R.id.infoSectionContent)
    val divider: View = rootView.findViewById(R.id.divider)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * With attachToParent true, the parent must be non-null or inflateLayout throws.
         */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            InfoSectionDefaultBinding(inflateLayout(inflater, R.layout.info_section_default, parent, attachToParent))
    }
}

/** View binding of info_section_button */
class InfoSectionButtonBinding private constructor(private val rootView: View) : ViewBinding {
    val infoSectionHeader: TextView = rootView.findViewById(R.id.infoSectionHeader)
    val infoSectionContent: TextView = rootView.findViewById(R.id.infoSectionContent)
    /**
     * The button section adds a MikaButton below the header and content.
     */
    val infoSectionButton: MikaButton = rootView.findViewById(R.id.infoSectionButton)
    val divider: View = rootView.findViewById(R.id.divider)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Same inflate pattern as the other sections.
         */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            InfoSectionButtonBinding(inflateLayout(inflater, R.layout.info_section_button, parent, attachToParent))
    }
}

/** View binding of info_section_switch */
class InfoSectionSwitchBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The switch section has no header id, only the switch, its content text and the divider.
     */
    val infoSectionSwitch: SwitchMaterial = rootView.findViewById(R.id.infoSectionSwitch)
    val infoSectionContent: TextView = rootView.findViewById(R.id.infoSectionContent)
    val divider: View = rootView.findViewById(R.id.divider)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Same inflate pattern as the other sections.
         */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            InfoSectionSwitchBinding(inflateLayout(inflater, R.layout.info_section_switch, parent, attachToParent))
    }
}

/** View binding of info_section_image */
class InfoSectionImageBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The image section holds only the image and the divider.
     */
    val infoSectionImageButton: ImageView = rootView.findViewById(R.id.infoSectionImageButton)
    val divider: View = rootView.findViewById(R.id.divider)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Same inflate pattern as the other sections.
         */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            InfoSectionImageBinding(inflateLayout(inflater, R.layout.info_section_image, parent, attachToParent))
    }
}

/** View binding of info_section_text */
class InfoSectionTextBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The plain text section holds just a content text and its divider.
     */
    val infoSectionContent: TextView = rootView.findViewById(R.id.infoSectionContent)
    val divider: View = rootView.findViewById(R.id.divider)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Same inflate pattern as the other sections.
         */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            InfoSectionTextBinding(inflateLayout(inflater, R.layout.info_section_text, parent, attachToParent))
    }
}
