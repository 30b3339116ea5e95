package de.cyverix.app

import android.app.Application
import android.preference.PreferenceManager
import android.util.Log
import androidx.work.Configuration
import com.google.android.gms.analytics.Tracker
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.dom.GlobalConfig
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.MeetingConfig
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.data.MeetingPrefData
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.push.AWSUtils
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import java.util.concurrent.ConcurrentHashMap

/**
 * The application: holds the DI component, the configs loaded from the API and the current
 * meeting.
 */
class MikaApplication : Application(), Configuration.Provider {

    private val tag = "MIKA-PRL-1782-MikaApplication"

    /** The API key; the system property "mika.apiKey" overrides the resource. */
    val apiKey: String
        get() = System.getProperty(PROPERTY_API_KEY) ?: getString(R.string.api_key)

    /** The API's base URL, ending in "/"; the system property "mika.baseUrl" overrides the resource. */
    val baseURL: String
        get() = System.getProperty(PROPERTY_BASE_URL) ?: getString(R.string.api_base_url)

    val useGA: Boolean
        get() = resources.getBoolean(R.bool.use_ga)

    val defaultTracker: Tracker by lazy { Tracker() }

    lateinit var component: ApplicationComponent
        private set

    var globalConfig: GlobalConfig? = null
        private set

    var meetingConfig: MeetingConfig? = null
        private set

    /** The chosen meeting, kept across starts; choosing another one drops its config and prefs. */
    var meetingId: String?
        get() = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_MEETING_ID, null)
        set(value) {
            if (value != meetingId) {
                meetingConfig = null
                meetingPrefs = null
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_MEETING_ID, value).apply()
        }

    /** The stored prefs of the chosen meeting, loaded with its config */
    var meetingPrefs: MeetingPrefData? = null

    /** Participants whose split results are requested besides the meeting's favourites */
    private val splitParticipantIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var splitCalls: Job? = null

    val hasMultipleMeetings: Boolean
        get() = (globalConfig?.meetings?.size ?: 0) > 1

    /** WorkManager starts on demand with this configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        component = ApplicationComponent.create(ApplicationModule(this))
        AWSUtils.init(this)
    }

    /**
     * Loads the global config and, with a meeting chosen, the meeting's config from the API.
     * Blocks, so it runs off the main thread; false when a config could not be loaded.
     */
    fun loadConfig(): Boolean {
        val apiClient = component.apiClient()
        globalConfig = fetch(apiClient.getGlobalConfig(AppConstants.PARAM_USER_LANG), GlobalConfig::class.java)
            ?: return false
        val meetingId = meetingId ?: return true
        val prefsRepository = InjectorUtils.getMeetingPrefsRepository(this)
        meetingPrefs = prefsRepository.getPrefsByMeetingId(meetingId)
            ?: MeetingPrefData(meetingId).also { prefsRepository.store(it) }
        meetingConfig = fetch(apiClient.getMeetingConfig(meetingId, AppConstants.PARAM_USER_LANG), MeetingConfig::class.java)
        return meetingConfig != null
    }

    /**
     * Requests the split results of the meeting's favourites and of the participants asked for,
     * now and every [SPLIT_CALL_INTERVAL_MS] until [stopSplitCalls].
     */
    fun requestSplitCalls() {
        if (splitCalls?.isActive == true) return
        splitCalls = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                loadSplitResults()
                delay(SPLIT_CALL_INTERVAL_MS)
            }
        }
    }

    /** Adds [participantId] to the requested participants and loads its result at once. */
    fun requestSplitCalls(participantId: String) {
        splitParticipantIds.add(participantId)
        CoroutineScope(Dispatchers.IO).launch { loadSplitResults() }
        requestSplitCalls()
    }

    fun stopSplitCalls() {
        splitCalls?.cancel()
        splitCalls = null
    }

    fun stopSplitCalls(participantId: String) {
        splitParticipantIds.remove(participantId)
    }

    private suspend fun loadSplitResults() {
        val meetingId = meetingId ?: return
        val participantIds = InjectorUtils.getFavoritesRepository(this).getAllIdsStatic(meetingId) + splitParticipantIds
        if (participantIds.isEmpty()) return
        val call = component.apiClient().getSplitResults(meetingId, participantIds.distinct().joinToString(","), AppConstants.PARAM_USER_LANG)
        fetch<List<SplitResultData>>(call, object : TypeToken<List<SplitResultData>>() {}.type)?.let { results ->
            InjectorUtils.getSplitResultRepository(this).store(results)
        }
    }

    /** The answer of [call] read as [type]; null when the call fails */
    fun <T> fetch(call: Call<ResponseBody>, type: java.lang.reflect.Type): T? =
        try {
            val response = call.execute()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                component.gson().fromJson<T>(body.string(), type)
            } else {
                Log.w(tag, "Could not load $type; Response code: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            Log.e(tag, "Could not load $type", e)
            null
        }

    fun resetMeetingId() {
        meetingId = null
    }

    /** The meeting's translation, else the default one, else [defaultStr]. */
    fun getI18nString(key: String?, defaultStr: String): String =
        meetingConfig?.i18n?.get(key) ?: getDefaultI18nString(key, defaultStr)

    fun getDefaultI18nString(key: String?, defaultStr: String): String =
        globalConfig?.i18n?.get(key) ?: defaultStr

    fun getI18nString(key: I18N.Key): String = getI18nString(key.name, "")

    fun getDefaultI18nString(key: I18N.Key): String = getDefaultI18nString(key.name, "")

    fun getMeetingTitle(meetingId: String): String =
        globalConfig?.meetings?.firstOrNull { it.id == meetingId }?.title ?: ""

    /** Firebase Analytics is not part of this build: the event goes to the log. */
    fun sendFirebaseEvent(name: String, vararg params: Pair<String, String?>) {
        Log.i(tag, "event $name ${params.joinToString { "${it.first}=${it.second}" }}")
    }

    companion object {
        const val PROPERTY_API_KEY = "mika.apiKey"
        const val PROPERTY_BASE_URL = "mika.baseUrl"
        private const val KEY_MEETING_ID = "meetingId"
        private const val SPLIT_CALL_INTERVAL_MS = 30_000L
    }
}
