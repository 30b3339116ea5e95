/*
 * Base screen for everything shown inside a meeting. It builds the navigation drawer from the
 * meeting and global config and turns each menu entry into a click listener that opens another
 * activity. It also adds and removes favorites with their push subscriptions, and handles leaving
 * or removing a meeting. Meeting id, config and prefs are read from mikaApplication, and data is
 * stored through the repositories. The module name arrives in the launch intent, survives
 * recreation through the saved state, and is passed on to each screen opened from the menu.
 */
package de.cyverix.app.common

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.MeetingConfig
import de.cyverix.app.common.dom.MeetingModule
import de.cyverix.app.common.dom.NewsModule
import de.cyverix.app.common.dom.SocialModule
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.favorites.FavoritesActivity
import de.cyverix.app.home.HomeActivity
import de.cyverix.app.leaderboard.LeaderboardActivity
import de.cyverix.app.meetings.MeetingListActivity
import de.cyverix.app.navigation.NavDivider
import de.cyverix.app.navigation.NavItem
import de.cyverix.app.navigation.NavSpacer
import de.cyverix.app.navigation.NavTitle
import de.cyverix.app.news.NewsActivity
import de.cyverix.app.selfie.SelfieActivity
import de.cyverix.app.tracking.LoginActivity
import de.cyverix.app.tracking.TrackingActivity
import de.cyverix.app.tracking.TrackingGpsService
import de.cyverix.app.tracking.tutorial.TutorialActivity
import de.cyverix.app.webview.WebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses get the drawer contents, I18N lookups that fall back to default strings when no
 * meeting is active, and favorite handling. Split calls run between onResume and onPause.
 */
abstract class MeetingBaseActivity : BaseActivity() {

    /**
     * Click handlers take the activity as an explicit argument, so the listeners built below can
     * call them with this.
     */
    companion object {
        /**
         * @param activity the Activity object
         * @param moduleName the module identifier
         */
        @JvmStatic
        private fun onFavoritesClick(activity: MeetingBaseActivity, moduleName: String, v: View) {
            // The module name goes under INTENT_KEY_MODULE_NAME, the same key onCreate of this
            // class reads back into moduleName.
            val intent = Intent(activity, FavoritesActivity::class.java)
            intent.putExtra(AppConstants.INTENT_KEY_MODULE_NAME, moduleName)
            activity.startActivity(intent)
        }

        /**
         * @param activity the Activity object
         * @param moduleName the module identifier
         */
        @JvmStatic
        private fun onLeaderboardClick(activity: MeetingBaseActivity, moduleName: String, v: View) {
            val intent = Intent(activity, LeaderboardActivity::class.java)
            intent.putExtra(AppConstants.INTENT_KEY_MODULE_NAME, moduleName)
            activity.startActivity(intent)
        }

        /**
         * @param activity the Activity object
         * @param moduleName the module identifier
         */
        @JvmStatic
        private fun onNewsClick(activity: MeetingBaseActivity, moduleName: String, v: View) {
            val intent = Intent(activity, NewsActivity::class.java)
            intent.putExtra(AppConstants.INTENT_KEY_MODULE_NAME, moduleName)
            activity.startActivity(intent)
        }

        /**
         * @param activity the Activity object
         * @param menuModule the menu module entry
         */
        @JvmStatic
        private fun onSocialClick(menuModule: MeetingModule, activity: MeetingBaseActivity, v: View) {
            // A non-blank linkStr is treated as an I18N key and resolved to the URL. A null or
            // blank linkStr falls back to the SocialModule link, so a blank linkStr uses link.
            val url = menuModule.linkStr?.takeIf { it.isNotBlank() }?.let {
                activity.getI18nString(it)
            } ?: (menuModule as SocialModule).link

            // ACTION_VIEW hands the URL to whatever installed app handles it, such as a browser.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        }

        /**
         * @param activity the Activity object
         * @param moduleName the module identifier
         */
        @JvmStatic
        fun onTrackingClick(activity: MeetingBaseActivity, moduleName: String, v: View) {
            // With no login id (null prefs, null id or blank id), the user is sent to
            // LoginActivity, which gets only the module name.
            if (activity.mikaApplication.meetingPrefs?.loginId.isNullOrBlank()) {
                val intent = Intent(activity, LoginActivity::class.java)
                intent.putExtra(AppConstants.INTENT_KEY_MODULE_NAME, moduleName)
                activity.startActivity(intent)
            } else {
                // showTutorial must be exactly true. A null prefs object or a null flag leads
                // straight to TrackingActivity.
                val nextActivityClass = if (activity.mikaApplication.meetingPrefs?.showTutorial == true) {
                    TutorialActivity::class.java
                } else {
                    TrackingActivity::class.java
                }
                val intent = Intent(activity, nextActivityClass)
                intent.putExtra(AppConstants.INTENT_KEY_MODULE_NAME, moduleName)
                // In this branch the login id is known to be non-blank, so the participant id
                // extra is that login id.
                intent.putExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID, activity.mikaApplication.meetingPrefs?.loginId)
                activity.startActivity(intent)
            }
        }

        /**
         * @param activity the Activity object
         * @param moduleName the module identifier
         */
        @JvmStatic
        private fun onSelfieClick(activity: MeetingBaseActivity, moduleName: String, v: View) {
            val intent = Intent(activity, SelfieActivity::class.java)
            intent.putExtra(AppConstants.INTENT_KEY_MODULE_NAME, moduleName)
            activity.startActivity(intent)
        }

        /**
         * @param activity the Activity object
         * @param moduleName the module identifier
         */
        @JvmStatic
        private fun onWebViewClick(activity: MeetingBaseActivity, moduleName: String, v: View) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra(AppConstants.INTENT_KEY_MODULE_NAME, moduleName)
            activity.startActivity(intent)
        }

        /**
         * @param activity the Activity object
         * @param url the static URL
         */
        private fun onStaticUrlClick(activity: MeetingBaseActivity, url: String?, v: View) {
            // The url is null-tolerant only in type. getStaticUrlOnClickListener builds this
            // listener only for a non-blank url.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        }

        /**
         * @param activity the Activity object
         */
        @JvmStatic
        fun onHomeClick(activity: MeetingBaseActivity, v: View) {
            // This compares the exact runtime class, so on a subclass of HomeActivity it would
            // start a new HomeActivity instead of closing the drawer.
            if (activity.javaClass != HomeActivity::class.java) {
                activity.startActivity(
                    Intent(activity, HomeActivity::class.java)
                )
            } else {
                // When home is already showing, the tap only closes the drawer. The layout must
                // contain R.id.drawer_layout.
                activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            }
        }

        /**
         * @param activity the Activity object
         */
        @JvmStatic
        fun onRemoveFromMyMeetingsClick(activity: MeetingBaseActivity, v: View) {
            activity.removeFromMyMeetings()
        }

        /**
         * @param activity the Activity object
         */
        @JvmStatic
        private fun onLeaveMeetingClick(activity: MeetingBaseActivity, v: View) {
            activity.leaveMeeting()
        }

        /**
         * @param activity the Activity object
         */
        @JvmStatic
        private fun onFavoritePushDialogDeclined(activity: MeetingBaseActivity, dialogInterface: DialogInterface, which: Int) {
            // An explicit "No" is stored as false, which addFavorite keeps apart from null (not
            // yet answered). meetingId!! requires an active meeting.
            activity.meetingPrefsRepository.setFavoritesPush(activity.meetingId!!, false)
        }
    }

    /**
     * Maps module.type to its handler. The result is wrapped so the drawer closes before the
     * handler runs. Unknown types give null, so the menu item gets no listener, while map, text
     * and image throw.
     */
    protected fun createNavigationOnClickListener(module: MeetingModule, moduleName: String): View.OnClickListener? {
        // The drawer is looked up once here and captured by the wrapping listener.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        return when (module.type) {
            "social" -> View.OnClickListener { onSocialClick(module, this, it) }
            "tracking" -> View.OnClickListener { onTrackingClick(this, moduleName, it) }
            "leaderboard" -> View.OnClickListener { onLeaderboardClick(this, moduleName, it) }
            "news" -> View.OnClickListener { onNewsClick(this, moduleName, it) }
            "photosharing" -> View.OnClickListener { onSelfieClick(this, moduleName, it) }
            "webview" -> View.OnClickListener { onWebViewClick(this, moduleName, it) }
            "favorites" -> View.OnClickListener { onFavoritesClick(this, moduleName, it) }
            "map", "text", "image" -> throw UnsupportedOperationException("Unsupported Menu Module type: " + module.type)
            else -> {
                // Null skips the ?.let wrapper below, so the caller receives null rather than a
                // listener.
                Log.w(tag, "Could not deserialize module with type: " + module.type)
                null
            }
        }?.let { listener -> View.OnClickListener { drawer.closeDrawers(); listener.onClick(it) } }
    }

    /**
     * Reading this has a side effect: when mikaApplication has no globalConfig, it starts
     * initConfigReload before returning the stored meeting id.
     */
    open val meetingId: String?
        get() {
            if (mikaApplication.globalConfig == null) {
                initConfigReload()
            }
            return mikaApplication.meetingId
        }

    fun getI18nString(key: I18N.Key): String {
        // hasMeetingContext reads meetingId, so this choice can also trigger a config reload.
        return if (hasMeetingContext()) {
            mikaApplication.getI18nString(key)
        } else {
            mikaApplication.getDefaultI18nString(key)
        }
    }

    /**
     * @return a string depending on the key of the I18N component
     */
    @JvmOverloads
    fun getI18nString(key: String?, defaultStr: String = ""): String {
        // defaultStr is passed to whichever lookup is chosen, both the meeting one and the default
        // one.
        return if (hasMeetingContext()) {
            mikaApplication.getI18nString(key, defaultStr)
        } else {
            mikaApplication.getDefaultI18nString(key, defaultStr)
        }
    }

    /**
     * Same reload check as meetingId, then returns the meeting config held by mikaApplication.
     */
    open val meetingConfig: MeetingConfig?
        get() {
            if (mikaApplication.globalConfig == null) {
                initConfigReload()
            }
            return mikaApplication.meetingConfig
        }

    /**
     * Set from the intent in onCreate, replaced by a non-blank restored value, and written out in
     * onSaveInstanceState.
     */
    var moduleName: String? = null

    private var raceTimeObserver: Observer<SplitResultData?>? = null

    private var raceTimeParticipantId: String? = null

    private var raceTimeData: LiveData<SplitResultData?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras, moduleName stays null.
        intent.extras?.let {
            moduleName = it.getString(AppConstants.INTENT_KEY_MODULE_NAME)
        }

        Log.d(tag, "meetingId = $meetingId, moduleName = $moduleName")
    }

    /**
     * Pairs with onResume, so split calls run only while this screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        mikaApplication.stopSplitCalls()
    }

    /**
     * A missing or blank saved value keeps the value taken from the intent. It is assigned before
     * super runs.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.getString(AppConstants.INTENT_KEY_MODULE_NAME)
            ?.takeIf { it.isNotBlank() }
            ?.let { moduleName = it }

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        mikaApplication.requestSplitCalls()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Blank names are not saved, which matches the blank check on restore.
        moduleName?.takeIf { it.isNotBlank() }?.let {
            outState.putString(AppConstants.INTENT_KEY_MODULE_NAME, it)
        }

        super.onSaveInstanceState(outState)
    }

    public override fun hasMeetingContext(): Boolean {
        // A meeting context means a non-blank meeting id. Both null and blank count as none.
        return !meetingId.isNullOrBlank()
    }

    fun newsModuleImmediatelyToDetails(module: NewsModule): Boolean {
        // never skips the category list
        return false
    }

    val loginId: String?
        get() = mikaApplication.meetingPrefs?.loginId

    /**
     * Delegates to the overload with 0 as the layout id.
     */
    override fun initNavigationDrawer() {
        initNavigationDrawer(0)
    }

    override fun initNavigationDrawer(layoutResId: Int) {
        // With missing config nothing is added, not even the static entries at the end.
        if (this.missingConfig) {
            return
        }
        super.initNavigationDrawer(layoutResId)

        // Order of entries: with several meetings, first a title, "my events", "remove", then a
        // divider and spacer. Then home, divider and spacer, the module entries, divider and
        // spacer. Static entries follow in every case.
        if (hasMeetingContext()) {
            // multiple meetings (meetings list > my meetings)
            if (mikaApplication.hasMultipleMeetings) {
                val menu = globalConfig!!.screenMenu
                menu?.title?.takeIf { it.isNotBlank() }?.also {
                    // The "_meetingname" title is replaced by the current meeting's title. Any
                    // other non-blank title is shown as written.
                    if ("_meetingname" == globalConfig!!.screenMenu!!.title) {
                        navLayout!!.addView(
                            NavTitle.Builder()
                                .context(this)
                                .text(mikaApplication.getMeetingTitle(meetingId!!))
                                .build()
                        )
                    } else {
                        navLayout?.addView(
                            NavTitle.Builder()
                                .context(this)
                                .text(it)
                                .build()
                        )
                    }
                }

                // my meetings (leave meeting)
                navLayout?.addView(
                    NavItem.Builder()
                        .context(this)
                        .text(getI18nString(I18N.Key.GLOBAL_HEADLINE_MYEVENTS))
                        .onClickListener { v -> onLeaveMeetingClick(this, v) }
                        .iconUrl(globalConfig?.screenMenu?.getAssetUrl("imgMenuIconEarth"))
                        .build()
                )

                // remove my meetings
                navLayout?.addView(
                    NavItem.Builder()
                        .context(this)
                        .text(getI18nString(I18N.Key.GENERAL_REMOVE_MYEVENTS))
                        .onClickListener(AudioExperienceClickRouter(2, this))
                        .iconUrl(globalConfig?.screenMenu?.getAssetUrl("imgMenuIconTrash"))
                        .build()
                )

                navLayout?.addView(
                    NavDivider(this)
                )

                navLayout?.addView(
                    NavSpacer(this)
                )
            }

            // home
            navLayout?.addView(
                NavItem.Builder()
                    .context(this)
                    .text(getI18nString(I18N.Key.HEADER_TITLE))
                    .onClickListener(ClickHandlerRouter(2, this))
                    .iconUrl(meetingConfig?.global?.screenHome?.getAssetUrl("imgMenuIcon"))
                    .build()
            )

            navLayout?.addView(
                NavDivider(this)
            )

            navLayout?.addView(
                NavSpacer(this)
            )

            // Modules appear in modulesAvailable order. Those with inMenu false are skipped.
            meetingConfig?.global?.modulesAvailable?.forEach { mName ->
                val module = meetingConfig!!.getModuleByName(mName)
                if (module.inMenu) {
                    // Only tracking gets a label image. No login gives Default. Logged in while
                    // TrackingGpsService tracks this meeting gives GPSActive. Logged in otherwise
                    // gives LoggedIn.
                    val menuItemImg = if (module.type == "tracking") {
                        when (mikaApplication.meetingPrefs?.loginId?.takeIf { it.isNotBlank() }) {
                            null -> AppUtils.getImageUrl(module.getAssetUrl("imgMenuLabelDefault"))
                            else -> if (TrackingGpsService.trackingMeetingId == meetingId) {
                                AppUtils.getImageUrl(module.getAssetUrl("imgMenuLabelGPSActive"))
                            } else {
                                AppUtils.getImageUrl(module.getAssetUrl("imgMenuLabelLoggedIn"))
                            }
                        }
                    } else {
                        null
                    }

                    // A missing caption shows as "*** " plus the module name, for example "***
                    // news".
                    val menuItemText = getI18nString(module.captionTile, "*** $mName")
                    // showAfterText is true only when a label image URL exists, so only tracking
                    // entries can set it.
                    navLayout?.addView(
                        NavItem.Builder()
                            .context(this)
                            .text(menuItemText)
                            .onClickListener(createNavigationOnClickListener(module, mName))
                            .iconUrl(menuItemImg)
                            .showAfterText(!menuItemImg.isNullOrBlank())
                            .build()
                    )
                }
            }

            navLayout?.addView(
                NavDivider(this)
            )

            navLayout?.addView(
                NavSpacer(this)
            )
        }

        // Static entries are added even without a meeting context.
        initNavigationDrawerStaticEntries()
    }

    /**
     * The permission request comes first. After that the preference is stored as enabled, which
     * also subscribes the meeting to timing push.
     */
    private fun initFavoritePush() {
        checkAndRequestNotificationPermission()
        // meetingId!! throws if the meeting context is gone.
        meetingPrefsRepository.setFavoritesPush(meetingId!!, true)
    }

    fun showFavoritePushDialog(pushLogin: Boolean = false) {
        // Cancelable is false, so the user must pick Yes or No and favoritesPush leaves its
        // unanswered (null) state.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getI18nString(I18N.Key.GENERAL_MESSAGE_HEADLINE_USE_PUSH_FAVORITES))
            .setMessage(getI18nString(I18N.Key.GENERAL_MESSAGE_CONTENT_USE_PUSH_FAVORITES))
            .setPositiveButton(getI18nString(I18N.Key.GENERAL_MESSAGE_CONFIRM_USE_PUSH_FAVORITES)) { _, _ ->
                initFavoritePush()

                // With pushLogin, the login topic is subscribed as well. addFavorite calls this
                // with the default false.
                if (pushLogin) {
                    notificationsRepository?.subscribeLogin(meetingId!!)
                }
            }
            .setNegativeButton(getI18nString(I18N.Key.GENERAL_MESSAGE_ABORT_USE_PUSH_FAVORITES)) { dialogInterface, which ->
                onFavoritePushDialogDeclined(this, dialogInterface, which)
            }
            .setCancelable(false)
            .show()

        // getButton returns the buttons only after show(), so the colors are set afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
    }

    private fun leaveMeeting() {
        // The meeting id is cleared first, so hasMeetingContext is false from here on.
        mikaApplication.resetMeetingId()
        val intent = Intent(this, MeetingListActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK drops every meeting screen from the back stack,
            // leaving MeetingListActivity as the root.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun removeFromMyMeetings() {
        // Skipped while finishing, because the work below can start a new activity or show a
        // dialog.
        if (this.isFinishing) {
            Log.w(tag, "did not remove from MyMeetings because current activity is in finishing process")
            return
        }

        // Repository counts run on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            // Removal without asking happens only with no login id, zero favorites and zero
            // notifications. A null notificationsRepository counts as zero. In that case overlay
            // categories and prefs are deleted and the meeting is left.
            if (mikaApplication.meetingPrefs?.loginId.isNullOrBlank()) {
                if (!(favoritesRepository.countForMeetingId(meetingId!!) > 0)) {
                    if (!((notificationsRepository?.count(meetingId!!) ?: 0) > 0)) {
                        InjectorUtils.getOverlayCategoryRepository(this@MeetingBaseActivity).delete(meetingId)
                        meetingPrefsRepository.delete(meetingId!!)
                        leaveMeeting()
                        return@launch
                    }
                }
            }

            // In every other case the user confirms. The dialog is built on lifecycleScope, so it
            // belongs to this activity's lifecycle.
            lifecycleScope.launch {
                val dialog = AlertDialog.Builder(this@MeetingBaseActivity)
                    .setTitle(getI18nString(I18N.Key.GENERAL_MESSAGE_HEADLINE_REMOVE_MYEVENTS))
                    .setMessage(getI18nString(I18N.Key.GENERAL_MESSAGE_CONTENT_REMOVE_MYEVENTS))
                    .setPositiveButton(getI18nString(I18N.Key.GENERAL_MESSAGE_CONFIRM_REMOVE_MYEVENTS)) { _, _ ->
                        notificationsRepository?.unsubscribeAll(meetingId)
                        // On confirm, all notifications are unsubscribed, then favorites, overlay
                        // categories and prefs for this meeting are deleted, and the meeting is
                        // left.
                        favoritesRepository.deleteAll(meetingId)
                        InjectorUtils.getOverlayCategoryRepository(this@MeetingBaseActivity).delete(meetingId)
                        meetingPrefsRepository.delete(meetingId!!)
                        leaveMeeting()
                    }
                    .setNeutralButton(getI18nString(I18N.Key.GENERAL_MESSAGE_ABORT_REMOVE_MYEVENTS), null)
                    .show()

                // The neutral button has a null listener, so it only closes the dialog.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.BLACK)
            }
        }
    }

    fun addFavorite(favorite: FavoriteData) {
        if (this.isFinishing) {
            Log.w(tag, "favorite not added because current activity is in finishing process")
            return
        }

        // Favorites from another meeting are rejected, so stored favorites always belong to the
        // active meeting.
        if (favorite.meetingId != meetingId) {
            Log.w(tag, "favorite not added (favorite meetingId = " + favorite.meetingId + " / active meetingId = " + meetingId + ")")
            return
        }

        Log.i(tag, "adding favorite " + favorite.displayNameShort + " (" + favorite.participantId + ")")
        // Order: analytics event, then storage, then split calls are requested for that
        // participant so their times start loading.
        mikaApplication.sendFirebaseEvent("favorite_add", Pair("participant_id", favorite.participantId))

        favoritesRepository.storeFavorite(favorite)
        mikaApplication.requestSplitCalls(favorite.participantId)

        if (meetingConfig?.global?.favoritePushEnabled == true) {
            // A null favoritesPush means the user has not answered yet, so the dialog is shown. In
            // that case no per-favourite subscription is made for this participant here. Once the
            // push is on, each new favourite is subscribed directly; after a No it is not.
            if (mikaApplication.meetingPrefs?.favoritesPush == null) {
                showFavoritePushDialog()
            } else CoroutineScope(Dispatchers.IO).launch {
                // The push flag is read again from the repository on IO and not from the in-memory
                // prefs used above.
                if (meetingPrefsRepository.isFavoritePushActive(favorite.meetingId))
                    notificationsRepository?.subscribeFavorite(meetingId!!, favorite.participantId)
            }
        }
    }

    fun getStaticUrlOnClickListener(action: String?): View.OnClickListener? {
        // An action starting with "http" is used as the URL. One starting with "mtapp" is an I18N
        // key resolved to the URL. Anything else, including null, gives no URL.
        val url = when {
            action?.startsWith("http") == true -> action
            action?.startsWith("mtapp") == true -> getI18nString(action)
            else -> null
        }

        // A blank result, such as an unresolved key, gives no listener, so the caller can leave
        // the item without one.
        val listener: View.OnClickListener? = if (url.isNullOrBlank()) {
            null
        } else {
            View.OnClickListener { onStaticUrlClick(this, url, it) }
        }

        return listener
    }

    /**
     * Unlike addFavorite, this does not check isFinishing or the meeting id, and meetingId!!
     * throws without a meeting.
     */
    fun removeFavorite(participantId: String) {
        mikaApplication.sendFirebaseEvent("favorite_remove", Pair("participant_id", participantId))

        favoritesRepository.removeFavorite(meetingId!!, participantId)
        mikaApplication.stopSplitCalls(participantId)

        // The unsubscribe happens only when push was turned on. Both false and null skip it.
        if (mikaApplication.meetingPrefs?.favoritesPush == true) {
            notificationsRepository?.unsubscribeFavorite(meetingId!!, participantId)
        }
    }

    fun setAudioExperience(enable: Boolean) {
        // The choice is stored per meeting. On a TrackingActivity with a running service, the
        // service is also told right away.
        meetingPrefsRepository.setAudioExperience(meetingId!!, enable)
        (this as? TrackingActivity)?.mService?.setAudioExperienceEnabled(enable)
    }
}
