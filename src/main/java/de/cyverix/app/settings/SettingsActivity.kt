/*
 * The settings screen. It offers a metric or imperial choice held in metricUnits until saved, a
 * push settings entry while a meeting config exists, the meeting's in-app content list and the
 * debug fragment. The units views carry their meaning in their tags. Choosing one updates the
 * field and the selected state through showUnits; save writes the field through SharedPrefsManager
 * and finishes.
 */
package de.cyverix.app.settings

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.common.BaseActivity
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.common.dialogfragments.PushSettingsDialogFragment

/**
 * The app's settings: metric or imperial units, the current meeting's push choices, and the app
 * environment in its debug part.
 */
class SettingsActivity : BaseActivity() {

    companion object {
        /** Chooses the units the option stands for (its tag: metric or not) */
        @JvmStatic
        fun onSettingsClick(activity: SettingsActivity, v: View) {
            // The tag is true on the metric view and false on the imperial one, as set in
            // onCreate.
            activity.metricUnits = v.tag as Boolean
            activity.showUnits()
        }

        /** Stores the chosen units and closes */
        @JvmStatic
        fun onSettingsSaveClick(activity: SettingsActivity, v: View) {
            // Unsaved choices are lost when the screen closes without this.
            SharedPrefsManager.setMetricUnitsEnabled(activity, activity.metricUnits)
            activity.finish()
        }
    }

    /**
     * Starts true, then onCreate replaces it with the stored setting.
     */
    private var metricUnits = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        metricUnits = SharedPrefsManager.areMetricUnitsEnabled(this)
        findViewById<View>(R.id.settings_metric).apply { tag = true }.setOnClickListener(AudioExperienceClickRouter(7, this))
        findViewById<View>(R.id.settings_imperial).apply { tag = false }.setOnClickListener(AudioExperienceClickRouter(7, this))
        findViewById<View>(R.id.settings_save).setOnClickListener(ClickHandlerRouter(9, this))
        findViewById<View>(R.id.settings_push).apply {
            // Hidden when no meeting config is loaded.
            visibility = if (mikaApplication.meetingConfig != null) View.VISIBLE else View.GONE
            setOnClickListener { PushSettingsDialogFragment().show(supportFragmentManager, "push_settings") }
        }
        // No config or no in-app content gives an empty list.
        findViewById<RecyclerView>(R.id.settings_iap_list).adapter =
            IAPListAdapter(mikaApplication.meetingConfig?.global?.iapContent.orEmpty())
        showUnits()
        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.settings_debug, DebugGeneralFragment()).commit()
        }
    }

    private fun showUnits() {
        findViewById<View>(R.id.settings_metric).isSelected = metricUnits
        findViewById<View>(R.id.settings_imperial).isSelected = !metricUnits
    }
}
