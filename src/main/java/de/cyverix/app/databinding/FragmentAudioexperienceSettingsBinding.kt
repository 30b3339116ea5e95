/*
 * Holds the views of the audio experience settings screen. inflate hands the work to
 * inflateLayout, and the private constructor then looks up every child once by id.
 */
package de.cyverix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.switchmaterial.SwitchMaterial
import de.cyverix.app.R

/** View binding of fragment_audioexperience_settings */
class FragmentAudioexperienceSettingsBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Each lookup runs during construction. Because findViewById returns a platform type assigned
     * to a non-null property, a missing id throws at that point rather than on later use.
     */
    val pushCategoryList: View = rootView.findViewById(R.id.pushCategoryList)
    val pushSettingsTitle: TextView = rootView.findViewById(R.id.pushSettingsTitle)
    val text: TextView = rootView.findViewById(R.id.text)
    val downloadProgressText: TextView = rootView.findViewById(R.id.downloadProgressText)
    val downloadBar: LinearProgressIndicator = rootView.findViewById(R.id.downloadBar)
    val downloadButton: MaterialButton = rootView.findViewById(R.id.downloadButton)
    val closeButton: MaterialButton = rootView.findViewById(R.id.closeButton)
    val playButton: MaterialButton = rootView.findViewById(R.id.playButton)
    val stopButton: MaterialButton = rootView.findViewById(R.id.stopButton)
    val loadingIndicator: View = rootView.findViewById(R.id.loadingIndicator)
    val switchAudioExperience: SwitchMaterial = rootView.findViewById(R.id.switchAudioExperience)

    /**
     * Returns the inflated root, which is also the view every field was looked up in.
     */
    override fun getRoot(): View = rootView

    companion object {
        /**
         * This is the only way to build the binding. Unlike the tracking info bindings, it has no
         * default arguments, so Java and Kotlin callers must always pass a parent and the attach
         * flag.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentAudioexperienceSettingsBinding(inflateLayout(inflater, R.layout.fragment_audioexperience_settings, parent, attachToParent))
    }
}
