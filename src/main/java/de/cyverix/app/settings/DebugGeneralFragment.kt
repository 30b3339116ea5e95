/*
 * Lets the user pick an app environment from buttons, one per AppEnvironmentEnum value, and then
 * apply it. The choice lives in environment until applied. showEnvironment writes it into the
 * title and marks the matching button as selected. Applying stores it through SharedPrefsManager
 * and calls AWSUtils.init with the application context. A tap on the title shows or hides the
 * option list.
 */
package de.cyverix.app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.common.AppConstants.AppEnvironmentEnum
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.common.widget.MikaButton
import de.cyverix.app.map.SwitchClickListener
import de.cyverix.app.push.AWSUtils

/**
 * The debug part of the settings: the app environment, which names the push topics.
 */
class DebugGeneralFragment : Fragment() {

    companion object {
        /** Shows or hides the environment options */
        @JvmStatic
        fun onDebugViewClick(fragment: DebugGeneralFragment, v: View) {
            fragment.options.visibility = if (fragment.options.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        /** Chooses the environment the option stands for (its tag) */
        @JvmStatic
        fun onDebugOptionClick(fragment: DebugGeneralFragment, v: View) {
            // The cast needs a view whose tag is an AppEnvironmentEnum, as the option buttons from
            // onCreateView have.
            fragment.environment = v.tag as AppEnvironmentEnum
            fragment.showEnvironment()
        }

        /** Stores the chosen environment and starts push in it */
        @JvmStatic
        fun onDebugClick(fragment: DebugGeneralFragment, v: View) {
            val context = fragment.requireContext()
            // Nothing is stored until this runs; picking an option alone changes only the field
            // and the display.
            SharedPrefsManager.setAppEnvironment(context, fragment.environment)
            AWSUtils.init(context.applicationContext)
        }
    }

    private lateinit var options: LinearLayout
    private lateinit var environment: AppEnvironmentEnum

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_debug_general, container, false)
        options = view.findViewById(R.id.debug_options)
        // Starts from the stored environment, so the selection shows the one in effect.
        environment = SharedPrefsManager.getAppEnvironment(requireContext())
        view.findViewById<View>(R.id.debug_title).setOnClickListener(SwitchClickListener(3, this))
        AppEnvironmentEnum.values().forEach { env ->
            options.addView(MikaButton(requireContext()).apply {
                text = env.name
                tag = env
                setOnClickListener(ClickHandlerRouter(8, this@DebugGeneralFragment))
            })
        }
        // The apply button is added last, after the options. Its null tag never equals an
        // environment, so it is never marked as selected.
        options.addView(MikaButton(requireContext()).apply {
            setText(R.string.apply)
            setOnClickListener(AudioExperienceClickRouter(6, this@DebugGeneralFragment))
        })
        return view
    }

    /**
     * Runs after onCreateView has returned, once view is set, so the title can be found through
     * it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = showEnvironment()

    /**
     * Marks only the children whose tag equals environment. Enum values are distinct, so exactly
     * one option is selected.
     */
    private fun showEnvironment() {
        view?.findViewById<TextView>(R.id.debug_title)?.text = getString(R.string.debug_environment, environment.name)
        (0 until options.childCount).map { options.getChildAt(it) }.forEach { it.isSelected = it.tag == environment }
    }
}
