/*
 * Builds a dialog with one checkbox for each push choice of the current meeting. There is a
 * favourites box when the meeting config turns favourite pushes on, and one box for each news
 * module with pushes enabled. Each box starts from the stored meeting prefs and gets an
 * AudioExperienceClickRouter as its click listener. The static onSelectionItemClick writes a box's
 * state to the meeting prefs, either as the favourites switch or under the module's name.
 */
package de.cyverix.app.common.dialogfragments

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.cyverix.app.MikaApplication
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.common.dom.NewsModule
import de.cyverix.app.common.util.InjectorUtils

/**
 * The push choices of the current meeting: favourites, and the news of each news module that
 * offers them.
 */
class PushSettingsDialogFragment : DialogFragment() {

    /** A push choice: favourites, or the news of the module named [moduleName] */
    class SelectionItem(val moduleName: String?, val title: String, var checked: Boolean) {

        companion object {
            /** Stores the choice the item's box now shows */
            @JvmStatic
            fun onSelectionItemClick(item: SelectionItem, v: View) {
                // The cast requires the application to be a MikaApplication.
                val mikaApplication = v.context.applicationContext as MikaApplication
                // When no meeting is current, nothing is stored and the item keeps its previous
                // value.
                val meetingId = mikaApplication.meetingId ?: return
                val prefs = InjectorUtils.getMeetingPrefsRepository(mikaApplication)
                // The view has to be the item's CheckBox, otherwise the cast throws.
                item.checked = (v as CheckBox).isChecked
                // A null module name marks the favourites item, matching how onCreateDialog builds
                // it.
                if (item.moduleName == null) {
                    prefs.setFavoritesPush(meetingId, item.checked)
                } else {
                    prefs.setNewsPush(meetingId, item.moduleName, item.checked)
                }
            }
        }
    }

    /**
     * Rebuilds the items from config and prefs on every call, so the boxes always show the stored
     * choices.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mikaApplication = requireContext().applicationContext as MikaApplication
        val config = mikaApplication.meetingConfig
        val prefs = mikaApplication.meetingPrefs
        val items = mutableListOf<SelectionItem>()
        // Comparing with true treats a missing config, missing settings or a null flag as switched
        // off.
        if (config?.global?.favoritePushEnabled == true) {
            // With no prefs loaded, the box starts unchecked.
            items.add(SelectionItem(null, getString(R.string.favorites), prefs?.favoritesPush == true))
        }
        // Modules appear in the config map's order. For example, a module "news1" read as a
        // NewsModule with pushEnabled gets a box titled from its captionTile.
        config?.modules.orEmpty().forEach { (name, module) ->
            if (module is NewsModule && module.pushEnabled) {
                // A module that has no entry in newsPushes, or a null entry, starts unchecked.
                items.add(SelectionItem(name, mikaApplication.getI18nString(module.captionTile, name), prefs?.newsPushes?.get(name) == true))
            }
        }
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        items.forEach { item ->
            list.addView(CheckBox(requireContext()).apply {
                text = item.title
                isChecked = item.checked
                setOnClickListener(AudioExperienceClickRouter(3, item))
            })
        }
        // With no listener, the OK button only dismisses the dialog. If no items were built, the
        // dialog shows just its title and OK.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.notifications)
            .setView(list)
            .setPositiveButton(R.string.ok, null)
            .create()
    }
}
