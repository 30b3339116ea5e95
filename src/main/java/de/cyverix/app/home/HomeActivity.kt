/*
 * Builds the current meeting's home screen from its config: a title, an optional background colour
 * and one button per entry of modulesAvailable, in that order. Text modules and other modules get
 * different click listeners. The companion functions do the work of those clicks and take the
 * activity as an argument. When the meeting config or meeting id is missing, nothing is built; if
 * the global config is loaded, a dialog that cannot be cancelled offers the way back to the
 * meeting list.
 */
package de.cyverix.app.home

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import de.cyverix.app.R
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.widget.MikaButton
import de.cyverix.app.favorites.ActivityClickListener
import de.cyverix.app.meetings.MeetingListActivity

/**
 * The home of the current meeting: a tile per module, in the config's order.
 */
class HomeActivity : MeetingBaseActivity() {

    companion object {
        /** Opens the module's screen, as its drawer entry does */
        @JvmStatic
        fun onPrimaryClick(activity: HomeActivity, moduleName: String, v: View) {
            // Returns quietly when there is no meeting config or no module of that name; when
            // createNavigationOnClickListener gives null, the click does nothing either.
            val module = activity.meetingConfig?.getModuleByName(moduleName) ?: return
            activity.createNavigationOnClickListener(module, moduleName)?.onClick(v)
        }

        /** Opens the navigation drawer */
        @JvmStatic
        fun onSecondaryClick(activity: HomeActivity, argument: String, v: View) {
            // The argument and the view are not used; the drawer slides in from the start edge.
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }

        /** Shows the text of a text module */
        @JvmStatic
        fun onTextClick(activity: HomeActivity, moduleName: String, v: View) {
            val module = activity.meetingConfig?.getModuleByName(moduleName) ?: return
            // The title is the module's tile caption, with the module name as the fallback, and
            // the message comes from its linkStr.
            AlertDialog.Builder(activity)
                .setTitle(activity.getI18nString(module.captionTile, moduleName))
                .setMessage(activity.getI18nString(module.linkStr))
                .setPositiveButton(R.string.ok, null)
                .show()
        }

        /** The meeting is not available: back to the meeting list */
        @JvmStatic
        fun onDialogClick(activity: HomeActivity, dialogInterface: DialogInterface, which: Int) {
            // The meeting id is reset first, so the meeting list starts with no meeting chosen;
            // the new-task and clear-task flags then empty the back stack, so Back cannot return
            // here.
            activity.mikaApplication.resetMeetingId()
            activity.startActivity(Intent(activity, MeetingListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Local copies let the null check below smart-cast both values for the rest of the method.
        val config = meetingConfig
        val meetingId = meetingId
        if (config == null || meetingId == null) {
            if (mikaApplication.globalConfig != null) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.meeting_error)
                    .setPositiveButton(R.string.ok, HomeDialogClickListener(this, 0))
                    .setCancelable(false)
                    .show()
            }
            return
        }
        // The views looked up below belong to this layout, so it is set first.
        initNavigationDrawer(R.layout.activity_list)
        meetingPrefsRepository.updateLastVisited(meetingId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { WindowInsetsHelper.setLightStatusBars(it) }
        }

        val screenHome = config.global?.screenHome
        findViewById<View>(R.id.nav_open).setOnClickListener(HomeClickListener(this, "menu", 1))
        findViewById<TextView>(R.id.list_title).apply {
            text = screenHome?.title ?: mikaApplication.getMeetingTitle(meetingId)
            // Colour entry 1 of the home screen config, with the view's current colour as the
            // fallback and when there is no home screen config.
            setTextColor(screenHome?.getColor(1, currentTextColor) ?: currentTextColor)
        }
        val tiles = findViewById<LinearLayout>(R.id.list_content)
        // Without a home screen config the background is left as it is; with one, getColor falls
        // back to 0, a fully transparent colour.
        screenHome?.let { tiles.setBackgroundColor(it.getColor(0, 0)) }
        config.global?.modulesAvailable?.forEach { mName ->
            val module = config.getModuleByName(mName)
            tiles.addView(MikaButton(this).apply {
                text = getI18nString(module.captionTile, "*** $mName")
                // a text module has no screen of its own: its text shows here
                setOnClickListener(
                    if (module.type == "text") ActivityClickListener(this@HomeActivity, mName, 1)
                    else HomeClickListener(this@HomeActivity, mName, 0)
                )
            })
        }
    }
}
