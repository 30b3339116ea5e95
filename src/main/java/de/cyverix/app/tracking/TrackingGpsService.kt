/*
 * Records GPS fixes for one participant and meeting from the start command until stopTracking.
 * Each fix is stored in the position repository, and a race-info row goes into the database.
 * onStartCommand sets the shared companion fields, asks for location updates and starts a loop
 * that uploads waiting positions every five seconds. onLocationChanged adds each fix's distance to
 * the running total and, with feedback on, speaks the pace when a new kilometre is passed.
 * stopTracking undoes the start in order and clears the companion fields; the status line reads a
 * non-null meeting id as "tracking runs".
 */
package de.cyverix.app.tracking

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Environment
import android.os.IBinder
import android.speech.tts.TextToSpeech
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import de.cyverix.app.MikaApplication
import de.cyverix.app.audioexperience.AudioExperienceDialogViewModel
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.data.AppDatabase
import de.cyverix.app.common.data.PositionRepository
import de.cyverix.app.common.data.RaceInfoData
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.PositionData
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.dom.TrackingModule
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.favorites.MultiLiveDataObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

/**
 * Tracks the logged-in participant: stores the device's positions, uploads them file by file, and
 * keeps the local race info (speed, pace, distance); with audio on it speaks the pace at each
 * kilometre and plays the downloaded audio experience.
 */
class TrackingGpsService : LifecycleService(), LocationListener {

    /**
     * Process-wide state that the status line reads; all three are set together in onStartCommand
     * and cleared together in stopTracking.
     */
    companion object {
        /** The meeting being tracked, null while nothing is tracked */
        var trackingMeetingId: String? = null

        /** The participant being tracked */
        var trackingParticipantId: String? = null

        /** The start of the tracking, which stands for the race's start while tracking */
        var overwriteStartTime: DateTime? = null

        private const val UPLOAD_API_HUB = "api_hub"
        /**
         * Milliseconds to wait after each upload attempt before the next one.
         */
        private const val UPLOAD_INTERVAL = 5_000L

        /** The tracking ends by itself once the participant's result is final */
        @JvmStatic
        fun onSplitResultChanged(service: TrackingGpsService, data: SplitResultData?) {
            // A null result gives a null status, which is not in the list, so tracking goes on;
            // stopTracking runs first because stopSelf alone does not end a service that a screen
            // keeps bound.
            if (data?.status in listOf("F", "a", "s")) {
                service.stopTracking()
                service.stopSelf()
            }
        }
    }

    /** Hands the running service to the tracking screen */
    inner class LocalBinder : Binder() {
        val service: TrackingGpsService
            get() = this@TrackingGpsService
    }

    private var audioExperienceEnabled = false

    private var audioFeedbackEnabled = false

    private val positionRepository by lazy { InjectorUtils.getPositionRepository(this) }

    /**
     * The same string for every position of one tracking run, set once per start command.
     */
    private var fileStartTime: String? = null

    /**
     * The previous fix; while it is null the next fix adds no distance and carries the start
     * marker.
     */
    private var lastLocation: Location? = null

    /**
     * Metres summed from distanceTo between consecutive fixes.
     */
    private var totalDistance = 0f

    private var uploads: Job? = null

    private var textToSpeech: TextToSpeech? = null

    /** Plays the audio experience files as the dialog's play button does */
    private val audioExperiencePlayer by lazy { AudioExperienceDialogViewModel(application) }

    override fun onBind(intent: Intent): IBinder {
        // The super call lets LifecycleService move its lifecycle on binding; each bind gets a new
        // binder, but every binder returns this same instance.
        super.onBind(intent)
        return LocalBinder()
    }

    /** Starts the tracking of the participant and meeting that the intent names */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        trackingMeetingId = intent?.getStringExtra(AppConstants.INTENT_KEY_MEETING_ID)
        trackingParticipantId = intent?.getStringExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID)
        overwriteStartTime = DateTime.now()
        fileStartTime = overwriteStartTime.toString()
        // Updates come at most about once a second, with no minimum distance; this needs the fine
        // location permission, which the status line checks before starting the service.
        getSystemService(LocationManager::class.java).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
        InjectorUtils.getSplitResultRepository(this).getSplitResult(trackingParticipantId ?: "")
            .observe(this, MultiLiveDataObserver(4, this))
        // Runs on lifecycleScope, so it ends when the service is destroyed as well as when
        // stopTracking cancels it.
        uploads = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                upload()
                delay(UPLOAD_INTERVAL)
            }
        }
        val files = (intent?.getSerializableExtra(TrackingActivity.KEY_TRACKING_MODULE_CONFIG) as TrackingModule?)?.content?.audioExperience
        val folder = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        // audioExperienceEnabled starts false and changes only through setAudioExperienceEnabled,
        // so playback starts here only if a bound screen switched it on before this command.
        if (audioExperienceEnabled && files != null && folder != null) audioExperiencePlayer.run {
            checkCurrentLocalFiles(files, folder, trackingMeetingId!!)
            play(folder, trackingMeetingId!!)
        }
        // The status line redraws on this message; the companion ids are already set at this
        // point.
        EventBus.getDefault().post("_onNetStart")
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val participantId = trackingParticipantId ?: return
        // After a start or stopTracking, lastLocation is null, so only the first fix of a run gets
        // the start marker.
        val marker = if (lastLocation == null) PositionRepository.FILE_MARKER_START else null
        // Whole kilometres before this fix, compared below to detect a crossed boundary: at 990 m
        // this is 0; a 20 m step makes the total 1010 m, which gives 1, so the pace is spoken.
        val kilometres = (totalDistance / 1000).toInt()
        totalDistance += lastLocation?.distanceTo(location) ?: 0f
        lastLocation = location
        // Location speed is in metres per second; times 3.6 stores it in kilometres per hour.
        positionRepository.store(PositionData(participantId, trackingMeetingId!!, location.latitude, location.longitude,
            DateTime(location.time).toString(), location.speed * 3.6f, location.speed * 3.6f, totalDistance.toDouble(),
            location.altitude, fileStartTime!!, UPLOAD_API_HUB, marker))
        // Pace is seconds per kilometre at the current speed, e.g. 4 m/s gives 250; a speed of 0
        // gives 0 instead of dividing by zero.
        val raceInfo = RaceInfoData(participantId, DateTime.now().toString(), location.speed,
            if (location.speed > 0) 1000 / location.speed else 0f, totalDistance)
        // Inserted off the main thread; the tracking fragments read this table by participant id.
        lifecycleScope.launch(Dispatchers.IO) { AppDatabase.getInstance(this@TrackingGpsService).raceInfoDao().insert(raceInfo) }
        if (audioFeedbackEnabled && (totalDistance / 1000).toInt() > kilometres) {
            val caption = (application as MikaApplication).getI18nString(I18N.Key.TRACKING_CAPTION_MINKM)
            // QUEUE_ADD lines announcements up instead of cutting off one still being spoken.
            textToSpeech?.speak(AppUtils.convertSecondsToTimeString(raceInfo.pace.toLong()) + " " + caption, TextToSpeech.QUEUE_ADD, null, null)
        }
    }

    /** Sends the next file of positions; what arrived is kept, marked as uploaded */
    private fun upload() {
        // A null list means nothing is waiting, so no request is sent.
        val positions = positionRepository.getUploadListForApiHub() ?: return
        val component = (application as MikaApplication).component
        val body = component.gson().toJson(positions).toRequestBody("application/json".toMediaType())
        // Any exception from the call becomes null, so after a network failure the positions stay
        // unmarked and the next round sends them again.
        val response = runCatching { component.apiClient().uploadPositions(positions[0].idMeeting, UPLOAD_API_HUB, body).execute() }.getOrNull()
        // Only a successful response marks the sent ids.
        if (response?.isSuccessful == true) positionRepository.processUploaded(positions.map { it.id }, false)
    }

    /** Ends the tracking, also while a screen keeps the service bound: no more positions, the stop marker set and sent */
    fun stopTracking() {
        // A second call, e.g. from onDestroy after the status line already stopped tracking,
        // returns here.
        if (trackingMeetingId == null) return
        // Updates are removed first so no fix can be stored after the stop marker.
        getSystemService(LocationManager::class.java).removeUpdates(this)
        uploads?.cancel()
        audioExperiencePlayer.stop()
        // A separate scope lets the stop marker and the last upload still run when this is called
        // from onDestroy, where lifecycleScope is being cancelled; join makes sure the upload
        // includes the marker.
        CoroutineScope(Dispatchers.IO).launch {
            positionRepository.setFileMarkerStop(UPLOAD_API_HUB).join()
            upload()
        }
        trackingMeetingId = null
        trackingParticipantId = null
        overwriteStartTime = null
        lastLocation = null
        // Resetting the distance makes the next start count from zero.
        totalDistance = 0f
    }

    override fun onDestroy() {
        stopTracking()
        textToSpeech?.shutdown()
        super.onDestroy()
    }

    fun setAudioExperienceEnabled(enabled: Boolean) {
        audioExperienceEnabled = enabled
        // Turning it off also stops what is playing; turning it on starts nothing here.
        if (!enabled) audioExperiencePlayer.stop()
    }

    fun setAudioFeedbackEnabled(enabled: Boolean) {
        audioFeedbackEnabled = enabled
        // The engine is created once and kept when feedback is turned off again.
        if (enabled && textToSpeech == null) textToSpeech = TextToSpeech(this, null)
    }
}
