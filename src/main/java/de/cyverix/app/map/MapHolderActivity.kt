/*
 * Shows the map for the participant named in the intent and for the meeting's favourites, keeping
 * shared state in MapViewModel. onCreate seeds the view model with the shown ids, the selected id,
 * the stored map options, the map style, the free events and the premium status. It adds the map
 * fragment once and wires observers and click listeners, whose work the companion functions do.
 * Each onResume enqueues MapDataWorker for the shown ids and starts a repeating sponsor-image
 * timer, which onPause cancels. Route mapping runs again from onListChanged and
 * onSplitResultChanged with the last stored track list.
 */
package de.cyverix.app.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import coil.load
import de.cyverix.app.R
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.audioexperience.ListChangeObserver
import de.cyverix.app.audioexperience.LiveDataObserver
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.data.TrackData
import de.cyverix.app.common.dom.Event
import de.cyverix.app.common.dom.IAPContent
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.widget.InitialsButton
import de.cyverix.app.favorites.ActivityClickListener
import de.cyverix.app.favorites.FavoritesLiveDataObserver
import de.cyverix.app.map.MapViewModel.Companion.PremiumStatus
import de.cyverix.app.map.fragments.GoogleMapsFragment
import de.cyverix.app.map.fragments.GoogleMapsFragment.Companion.LocationMode
import de.cyverix.app.map.fragments.PoiMenuFragment
import de.cyverix.stubs.BillingStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * The map of a participant (INTENT_KEY_PARTICIPANT_ID): the map fragment and the athlete detail
 * sheet with the split result, links, sponsor image, in-app content, the video stream and the map
 * options sheet.
 */
class MapHolderActivity : MeetingBaseActivity() {

    /**
     * viewModels() scopes the view model to this activity, so it survives recreation.
     */
    private val viewModel: MapViewModel by viewModels()
    /**
     * One listener object serves as the video result callback below and as the target of the
     * sponsor timer's update calls.
     */
    private val resultListener = MapHolderResultListener(this)
    /**
     * Registered in a field initializer, because the Activity Result API needs registration before
     * the activity is started; the listener is cast to the callback type.
     */
    @Suppress("UNCHECKED_CAST")
    private val videoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), resultListener as ActivityResultCallback<ActivityResult>
    )
    /**
     * A new timer is made on each resume and cancelled on each pause.
     */
    private var sponsorTimer: Timer? = null
    /**
     * The last list given to onMapRoutesChanged, kept so the route mapping can run again when
     * participants or results change.
     */
    private var routes: List<TrackData?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_map_holder)
        // Without a participant id or a global config, the drawer is set up but no map is built.
        val participantId = intent.getStringExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID) ?: return
        val global = meetingConfig?.global ?: return
        // The shown set starts with this participant alone; onListChanged adds the favourites.
        viewModel.participantIds = setOf(participantId)
        viewModel.selectedParticipantId.value = participantId
        // Map options are stored per meeting in the file "map_options_" plus the meeting id; only
        // its Boolean entries are copied.
        getSharedPreferences(PREFS + meetingId, Context.MODE_PRIVATE).all
            .forEach { (key, value) -> if (value is Boolean) viewModel.activationStatusMap[key] = value }
        val styles = global.screenAthleteDetail?.mapOptions?.firstOrNull { it.type == "_mapstyle" }
        // The active style is the first item whose type plus key, such as "_mapstylesatellite", is
        // stored as true, otherwise the first item; it is null when there is no style option.
        viewModel.currentMapType.value = (styles?.items?.firstOrNull { viewModel.activationStatusMap[styles.type + it.key] == true }
            ?: styles?.items?.firstOrNull())?.key
        // The free events of all in-app contents are pooled into one list.
        global.iapContent?.forEach { viewModel.listOfIapDisabledEvents.addAll(it.freeEvents.orEmpty()) }
        updatePremiumStatus()
        // After a recreation the fragment manager restores the fragment, so it is only added on a
        // fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.map_container, GoogleMapsFragment.newInstance()).commit()
        }
        viewModel.getSplitResultForIdParticipant(participantId).observe(this, FavoritesLiveDataObserver(1, this))
        viewModel.favoriteIds.observe(this, SwitchObserver(0, this))
        viewModel.getTrackDataForMeeting(meetingId!!).observe(this, ListChangeObserver(2, this))
        viewModel.selectedEvent.observe(this, LiveDataObserver(1, this))
        findViewById<View>(R.id.map_options_button).setOnClickListener(MapHolderClickListener(this, 0))
        findViewById<View>(R.id.map_video_button).setOnClickListener(MapHolderClickListener(this, 1))
        findViewById<View>(R.id.map_overview_button).setOnClickListener(ClickHandlerRouter(4, this))
        findViewById<View>(R.id.map_follow_switch).setOnClickListener(SwitchClickListener(0, this))
        findViewById<View>(R.id.map_athlete_name).setOnClickListener(MapHolderTextClickListener(1, this, participantId))
        val links = findViewById<LinearLayout>(R.id.map_links)
        // Every asset whose key starts with "link" and has a value gets a row, linkSponsor
        // included; the icon and the text both open the same URL.
        global.screenAthleteDetail?.assets.orEmpty().filter { it.key.startsWith("link") && it.value != null }.forEach { (key, url) ->
            val row = LinearLayout(this)
            row.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_map_link)
                setOnClickListener(MapHolderLinkClickListener(1, this@MapHolderActivity, url))
            })
            row.addView(TextView(this).apply {
                text = getI18nString(key, key)
                setOnClickListener(MapHolderLinkClickListener(0, this@MapHolderActivity, url))
            })
            links.addView(row)
        }
        val iapList = findViewById<LinearLayout>(R.id.map_iap_list)
        global.iapContent?.forEach { content ->
            iapList.addView(TextView(this).apply {
                // Each content is shown as its title and price in the map_iap_item format.
                text = getString(R.string.map_iap_item, content.title, content.price)
                setOnClickListener(ActivityClickListener(this@MapHolderActivity, content, 2))
            })
        }
        mikaApplication.requestSplitCalls(participantId)
    }

    override fun onResume() {
        super.onResume()
        // Map data is fetched again on every resume, with a new, non-unique work request each
        // time.
        loadMapData()
        startSponsorImageTimer()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling stops the repeats; the next resume starts a new timer.
        sponsorTimer?.cancel()
    }

    /** Stores a map option's status for this meeting */
    fun savePrefs(key: String, value: Boolean) {
        // This is the same file onCreate reads, so the stored options come back on the next start.
        getSharedPreferences(PREFS + meetingId, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    /** Loads the POI overlays, course tracks and the shown participants' positions into the stores */
    private fun loadMapData() {
        // The ids shown at this moment go to the worker as a string array.
        val request = OneTimeWorkRequestBuilder<MapDataWorker>()
            .setInputData(workDataOf(MapDataWorker.KEY_PARTICIPANT_IDS to viewModel.participantIds.toTypedArray())).build()
        val workManager = WorkManager.getInstance(this)
        // onWorkInfoChanged hides the indicator again when it gets finished work.
        findViewById<View>(R.id.map_loading).visibility = View.VISIBLE
        workManager.enqueue(request)
        // The observer is bound to this activity's lifecycle and follows only this request.
        workManager.getWorkInfoByIdLiveData(request.id).observe(this, MapLoadObserver(0, workManager, this))
    }

    /** Adds a button per favourite without one; it makes the map follow that favourite */
    private suspend fun showFavoriteButtons() {
        val buttons = findViewById<LinearLayout>(R.id.map_favorites)
        // first() takes the favourites list once; favourites that already have a button are
        // skipped, so repeated calls add buttons only for new ones.
        for (favorite in favoritesRepository.getAll(meetingId!!).first().filter { it.participantId !in viewModel.favoriteButtonMap }) {
            viewModel.favoriteButtonMap[favorite.participantId] = InitialsButton(this).apply {
                participantId = favorite.participantId
                eventKey = favorite.eventKey
                initials = favorite.displayNameShort
                setOnClickListener(MapHolderTextClickListener(1, this@MapHolderActivity, favorite.participantId))
                buttons.addView(this)
            }
        }
    }

    /** Shows the sponsor image now and again every SPONSOR_IMAGE_INTERVAL_MS */
    private fun startSponsorImageTimer() {
        val url = meetingConfig?.global?.screenAthleteDetail?.getAssetUrl("imgSponsor") ?: return
        // The timer runs on its own daemon thread, so the update is posted to the UI thread; the
        // first run is immediate, then every 30 s.
        sponsorTimer = Timer(true).apply {
            schedule(timerTask { runOnUiThread { resultListener.update(url) } }, 0, SPONSOR_IMAGE_INTERVAL_MS)
        }
    }

    /** Locks premium content unless the store says every in-app content of the meeting is paid */
    private fun updatePremiumStatus() {
        val contents = meetingConfig?.global?.iapContent.orEmpty()
        // all() is true for an empty list, so the empty case is caught first; with two contents of
        // which only one is paid, the status is UNPURCHASED.
        viewModel.premiumStatus.value = when {
            contents.isEmpty() -> PremiumStatus.DISABLED
            contents.all { BillingStore.isPurchased(it.sku) } -> PremiumStatus.PURCHASED
            else -> PremiumStatus.UNPURCHASED
        }
    }

    companion object {
        const val KEY_MAP_SCREEN_ATHLETE_DETAIL_CONFIG = "mapScreenAthleteDetailConfig"
        private const val PREFS = "map_options_"
        private const val SPONSOR_IMAGE_INTERVAL_MS = 30_000L
        private const val TAG = "MIKA-PRL-1782-MapHolderActivity"

        /**
         * Hands the link to whatever app handles ACTION_VIEW for it.
         */
        private fun openLink(activity: MapHolderActivity, link: String) =
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

        /** Opens the map options sheet */
        @JvmStatic
        fun onPrimaryClick(activity: MapHolderActivity, view: View?) {
            val screenAthleteDetail = activity.meetingConfig?.global?.screenAthleteDetail ?: return
            // The sheet gets the athlete detail screen config and is shown under the tag poi_menu.
            PoiMenuFragment.newInstance(screenAthleteDetail).show(activity.supportFragmentManager, "poi_menu")
        }

        /** Opens the meeting's live video stream */
        @JvmStatic
        fun onSecondaryClick(activity: MapHolderActivity, view: View?) {
            // The stream URL is baseURL followed by "meetings/<meetingId>/video/live.m3u8"; it
            // starts through videoLauncher, so the result comes back to the registered listener.
            activity.videoLauncher.launch(
                Intent(activity, VideoPlayerActivity::class.java).putExtra(
                    AppConstants.INTENT_KEY_VIDEO_STREAM_URL, activity.mikaApplication.baseURL + "meetings/${activity.meetingId}/video/live.m3u8"
                )
            )
        }

        @JvmStatic
        fun onActivityResultReceived(activity: MapHolderActivity, result: ActivityResult) {
            // Only the result code is logged.
            Log.d(TAG, "Back from the video stream: ${result.resultCode}")
        }

        /** Shows the sponsor image of [url]; a click on it opens the sponsor's link */
        @JvmStatic
        fun onObserverUpdate(activity: MapHolderActivity, url: String) {
            val image = activity.findViewById<ImageView>(R.id.map_sponsor_image)
            // The image is loaded through coil; each timer run sets both the image and its click
            // listener again.
            image.load(url)
            image.setOnClickListener(MapHolderTextClickListener(0, activity, url))
        }

        @JvmStatic
        fun onSponsorImageClick(activity: MapHolderActivity, imageUrl: String, view: View?) {
            // The image URL is not used; the sponsor link is read from the config at click time,
            // and nothing opens when it is missing.
            activity.meetingConfig?.global?.screenAthleteDetail?.getAssetUrl("linkSponsor")?.let { openLink(activity, it) }
        }

        @JvmStatic
        fun onLinkTextClick(activity: MapHolderActivity, link: String, view: View?) = openLink(activity, link)

        @JvmStatic
        fun onLinkViewClick(activity: MapHolderActivity, link: String, view: View?) = openLink(activity, link)

        /** Centres the map on the participant the text stands for and follows them */
        @JvmStatic
        fun onTextViewClick(activity: MapHolderActivity, participantId: String, view: View?) {
            // Following is turned on in the view model and on the switch together, so the switch
            // shows the actual state.
            activity.viewModel.followFavorite = true
            activity.findViewById<CompoundButton>(R.id.map_follow_switch).isChecked = true
            activity.viewModel.selectedParticipantId.value = participantId
            activity.viewModel.currentLocationMode.value = LocationMode.EVENT
        }

        /** The follow switch: the map follows the selected participant while it is on */
        @JvmStatic
        fun onViewClick(activity: MapHolderActivity, view: View) {
            // The switch's checked state is copied into the view model on each click.
            activity.viewModel.followFavorite = (view as CompoundButton).isChecked
        }

        /** Zooms the map out to all shown participants */
        @JvmStatic
        fun onMapClick(activity: MapHolderActivity, view: View?) {
            // The value is set to true on every click, as a request for the overview zoom.
            activity.viewModel.triggerMapOverviewZoom.value = true
        }

        /** Shows the meeting's favourites on the map too, with a button each; new ones' positions and results load at once */
        @JvmStatic
        fun onListChanged(activity: MapHolderActivity, favoriteIds: List<String>) {
            // The shown set is captured before the favourites are added, so new ids can be found
            // afterwards.
            val shown = activity.viewModel.participantIds
            favoriteIds.forEach { activity.viewModel.addParticipant(it) }
            // Routes are mapped again with the stored track list.
            onMapRoutesChanged(activity, activity.routes)
            // The buttons are added in a coroutine of the activity's lifecycle scope, which ends
            // when the activity is destroyed.
            activity.lifecycleScope.launch { activity.showFavoriteButtons() }
            // Map data reloads only when participantIds differs afterwards: with {a} shown and
            // favourites [a, b], it reloads and requests splits for b alone.
            if (activity.viewModel.participantIds == shown) return
            activity.loadMapData()
            (favoriteIds - shown).forEach { activity.mikaApplication.requestSplitCalls(it) }
        }

        /** Maps each shown participant to the route (course track) of their event */
        @JvmStatic
        fun onMapRoutesChanged(activity: MapHolderActivity, routes: List<TrackData?>?) {
            // The list is stored first, so later calls can pass the same list again.
            activity.routes = routes
            val events = activity.meetingConfig?.global?.events
            // A participant whose event "marathon" has idTrack "t1" gets the first route with
            // idTrack "t1"; with no such route, or no routes at all, the id is null.
            for ((participantId, eventKey) in activity.viewModel.idParticipantToEventKey) {
                activity.viewModel.idParticipantToTrackId[participantId] =
                    routes.orEmpty().firstOrNull { it != null && it.idTrack == events?.get(eventKey)?.idTrack }?.idTrack
            }
        }

        @JvmStatic
        fun onMapEvent(activity: MapHolderActivity, event: Event?) {
            // A null event clears the text.
            activity.findViewById<TextView>(R.id.map_athlete_event).text = event?.name
        }

        /** Shows the participant's result in the detail sheet and selects their event */
        @JvmStatic
        fun onSplitResultChanged(activity: MapHolderActivity, result: SplitResultData?) {
            // A null result leaves the sheet as it is.
            result ?: return
            activity.findViewById<TextView>(R.id.map_athlete_name).text = result.displayName
            // Shows the net finish time, otherwise the last timed split's name and time, such as
            // "10km 00:45:12".
            activity.findViewById<TextView>(R.id.map_athlete_result).text = result.finishTimeNet
                ?: result.lastTimedSplit?.let { "${it.name} ${it.timeStr}" }
            // Recording the event key lets onMapRoutesChanged, called below, give this participant
            // a route.
            activity.viewModel.idParticipantToEventKey[result.idParticipant] = result.eventKey
            activity.viewModel.selectedEvent.value = activity.meetingConfig?.global?.events?.get(result.eventKey)
            onMapRoutesChanged(activity, activity.routes)
        }

        /** Asks the store to sell the content; the map unlocks once it is paid */
        @JvmStatic
        fun onIapContentClick(activity: MapHolderActivity, content: IAPContent, view: View?) {
            // After a purchase the status is computed again, so it becomes PURCHASED only when
            // every content is paid; a refused purchase shows a toast.
            if (BillingStore.purchase(content.sku)) {
                activity.updatePremiumStatus()
            } else {
                Toast.makeText(activity, R.string.map_purchase_refused, Toast.LENGTH_SHORT).show()
            }
        }

        /** Hides the loading indicator once the map data is loaded; a failure is shown */
        @JvmStatic
        fun onWorkInfoChanged(workManager: WorkManager, activity: MapHolderActivity, workInfo: WorkInfo?) {
            // Null or unfinished work info changes nothing.
            if (workInfo?.state?.isFinished != true) return
            activity.findViewById<View>(R.id.map_loading).visibility = View.GONE
            // Only a failure shows a toast; success and cancellation just hide the indicator.
            if (workInfo.state == WorkInfo.State.FAILED) {
                Toast.makeText(activity, R.string.map_load_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
