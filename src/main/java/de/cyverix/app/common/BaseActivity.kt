/*
 * Gives every screen the application and its configs, lazily built repositories and a navigation
 * drawer. A screen calls initNavigationDrawer, which sets up the drawer and empties its list, and
 * then adds entries. initNavigationDrawerStaticEntries appends the settings and about entries
 * after them. When the configs are missing, initConfigReload sends the user back to the start
 * screen, at most once per activity.
 */
package de.cyverix.app.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import de.cyverix.app.BuildConfig
import de.cyverix.app.MikaApplication
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.common.data.NotificationsRepository
import de.cyverix.app.common.dom.GlobalConfig
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.home.SplashActivity
import de.cyverix.app.navigation.NavItem
import de.cyverix.app.settings.SettingsActivity

/**
 * The base of every screen: the application and its configs, the repositories, and the
 * navigation drawer around the screen's content.
 */
abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Identifies this app's permission request when the result comes back to the activity.
         */
        private const val REQUEST_NOTIFICATION_PERMISSION = 1782

        /**
         * @param activity the Activity object
         */
        @JvmStatic
        fun onSettingsEntryClick(activity: BaseActivity, v: View) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }

        /**
         * @param activity the Activity object
         */
        @JvmStatic
        fun onAboutEntryClick(activity: BaseActivity, v: View) {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage(activity.getString(R.string.about_version, BuildConfig.VERSION_NAME))
                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    /**
     * Each subclass logs under its own class name after the shared prefix.
     */
    val tag: String = "MIKA-PRL-1782-" + javaClass.simpleName

    val mikaApplication: MikaApplication
        get() = application as MikaApplication

    val globalConfig: GlobalConfig?
        get() = mikaApplication.globalConfig

    /** True when the configs were lost, as after the process was ended in the background */
    val missingConfig: Boolean
        get() = mikaApplication.globalConfig == null ||
            (mikaApplication.meetingId != null && mikaApplication.meetingConfig == null)

    var navLayout: ViewGroup? = null

    /** Null when push is not enabled */
    val notificationsRepository: NotificationsRepository?
        get() = if (globalConfig?.global?.pushEnabled == true) InjectorUtils.getNotificationsRepository(this) else null

    /**
     * Built on first access and then kept for the activity's lifetime.
     */
    val meetingPrefsRepository by lazy { InjectorUtils.getMeetingPrefsRepository(this) }

    val favoritesRepository by lazy { InjectorUtils.getFavoritesRepository(this) }

    val splitResultRepository by lazy { InjectorUtils.getSplitResultRepository(this) }

    /**
     * Set by the first initConfigReload, so later calls from the same activity start no second
     * start screen.
     */
    private var configReloadStarted = false

    open fun getScreenName(): String = javaClass.simpleName

    override fun onResume() {
        super.onResume()
        // Every resume logs a screen_view event named by getScreenName. sendFirebaseEvent only
        // writes it to the log.
        mikaApplication.sendFirebaseEvent("screen_view", Pair("screen_name", getScreenName()))
    }

    /** Loads the configs again from the start screen, which then opens the current meeting. */
    fun initConfigReload() {
        // The start screen is where the configs load, so it never restarts itself.
        if (configReloadStarted || this is SplashActivity) return
        configReloadStarted = true
        startActivity(Intent(this, SplashActivity::class.java).apply {
            // Together these flags clear every activity of the task and leave the start screen as
            // the only one. finish() then ends this one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }

    open fun hasMeetingContext(): Boolean = false

    open fun initNavigationDrawer() {
        initNavigationDrawer(0)
    }

    /**
     * Shows [layoutResId] (unless 0) as the content of the drawer layout and empties the drawer
     * for its entries.
     */
    open fun initNavigationDrawer(layoutResId: Int) {
        // With 0 no content is set, so the screen must already have set a layout that holds the
        // drawer views.
        if (layoutResId != 0) {
            setContentView(R.layout.activity_drawer)
            layoutInflater.inflate(layoutResId, findViewById(R.id.content_frame), true)
        }
        // The ?. call leaves screens without an open button alone.
        findViewById<View>(R.id.nav_open)?.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }
        navLayout = findViewById(R.id.nav_layout)
        // Emptied so that a repeated call does not list the entries twice. Until this runs,
        // navLayout is null and entries added to it are dropped.
        navLayout?.removeAllViews()
    }

    fun initNavigationDrawerStaticEntries() {
        navLayout?.addView(
            NavItem.Builder()
                .context(this)
                .text(getString(R.string.settings))
                .onClickListener(AudioExperienceClickRouter(1, this))
                .build()
        )
        navLayout?.addView(
            NavItem.Builder()
                .context(this)
                .text(getString(R.string.about))
                .onClickListener(ClickHandlerRouter(1, this))
                .build()
        )
    }

    fun checkAndRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 on. Below that nothing
        // is asked, and nothing is asked when it is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATION_PERMISSION)
        }
    }
}
