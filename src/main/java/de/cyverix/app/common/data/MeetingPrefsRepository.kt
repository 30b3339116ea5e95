/*
 * Persists per-meeting preferences through a DAO and copies each change into the application's
 * in-memory prefs when the meeting is the current one. Writes run as fire-and-forget coroutines on
 * the IO dispatcher, while the in-memory copy is mostly updated at once on the caller's thread, so
 * it changes before the database write finishes. Most setters insert a new record when the meeting
 * has none and otherwise update just one column. Reads call the DAO directly on the calling
 * thread. One shared instance is created lazily through the companion object.
 */
package de.cyverix.app.common.data

import android.content.Context
import de.cyverix.app.MikaApplication
import de.cyverix.app.common.util.InjectorUtils
import org.joda.time.DateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from getInstance.
 */
class MeetingPrefsRepository private constructor(
        private val meetingPrefsDao: MeetingPrefsDao,
        private val mikaApplication: MikaApplication
) {

    fun store(meetingPrefData: MeetingPrefData) {
        // Each call builds a new scope that nothing keeps or cancels, so callers get no signal
        // when the insert finishes.
        CoroutineScope(Dispatchers.IO)
                .launch { meetingPrefsDao.insert(meetingPrefData) }
    }


    fun getPrefsByMeetingId(meetingId: String) = meetingPrefsDao.getByMeetingId(meetingId)


    /**
     * A null participantId means logout, and a non-null one means login.
     */
    fun setLogin(meetingId: String, participantId: String?, personId: String? = null, recordLocator: String? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            val existing = getPrefsByMeetingId(meetingId)
            if (participantId == null)
                // The logout event reports the record locator read before the update, because the
                // stored one is about to be replaced.
                mikaApplication.sendFirebaseEvent("logout", Pair("username", existing?.recordLocator))
            else
                mikaApplication.sendFirebaseEvent("login_success", Pair("username", recordLocator))
            // A meeting with no record gets a new row; otherwise only the login columns are
            // updated.
            if (existing == null)
                meetingPrefsDao.insert(MeetingPrefData(meetingId, loginId = participantId,
                        recordLocator = recordLocator, personId = personId))
            else {
                meetingPrefsDao.setLogin(meetingId, participantId, recordLocator, personId)
            }
        }
        // This runs outside the coroutine, so the in-memory prefs change before the database row
        // does.
        if (meetingId == mikaApplication.meetingId) {
            mikaApplication.meetingPrefs?.loginId = participantId
            mikaApplication.meetingPrefs?.recordLocator = recordLocator
            mikaApplication.meetingPrefs?.personId = personId
        }
    }

    /**
     * A blank login id such as "  " counts as logged out, the same as null.
     */
    fun isLoggedIn(meetingId: String) = meetingPrefsDao.getLoginId(meetingId).let { it != null && it.isNotBlank() }


    fun getLoginEventKey(meetingId: String): String? {
        val splitResultRepository = InjectorUtils.getSplitResultRepository(mikaApplication)

        val loginId = meetingPrefsDao.getLoginId(meetingId)
        // With no stored login id there is nothing to look up, so this returns null without
        // querying the split result repository.
        return if (loginId == null) null else splitResultRepository.getEventKey(meetingId, loginId)
    }

    fun updateLastVisited(meetingId: String, dateTime: DateTime = DateTime()) {
        CoroutineScope(Dispatchers.IO)
                .launch {
                    // The default is the current time, stored as the DateTime's string form.
                    meetingPrefsDao.setLastVisited(meetingId, dateTime.toString())
                }
        if (meetingId == mikaApplication.meetingId)
            mikaApplication.meetingPrefs?.lastVisited = dateTime
    }


    fun enableTutorial(meetingId: String) {
        CoroutineScope(Dispatchers.IO)
                .launch {
                    // Only an existing record is updated; a meeting without a record stays without
                    // one.
                    if (meetingPrefsDao.getByMeetingId(meetingId) != null)
                        meetingPrefsDao.enableTutorial(meetingId)
                }
        if (meetingId == mikaApplication.meetingId)
            mikaApplication.meetingPrefs?.showTutorial = true
    }


    fun disableTutorial(meetingId: String) {
        CoroutineScope(Dispatchers.IO)
                .launch {
                    // A missing record is created with showTutorial false, so the choice is kept
                    // for meetings never stored before.
                    if (meetingPrefsDao.getByMeetingId(meetingId) == null)
                        meetingPrefsDao.insert(MeetingPrefData(meetingId,
                                showTutorial = false))
                    else
                        meetingPrefsDao.disableTutorial(meetingId)
                }
        if (meetingId == mikaApplication.meetingId)
            mikaApplication.meetingPrefs?.showTutorial = false
    }


    /**
     * A null from the DAO (no record) is treated as false.
     */
    fun isFavoritePushActive(meetingId: String) = meetingPrefsDao.getFavoritesPush(meetingId) ?: false


    /**
     * An amount of 0 or less returns an empty list without querying the DAO.
     */
    fun getRecentMeetingIds(amount: Int) =
            if (amount < 1) listOf()
            else meetingPrefsDao.getMostRecentMeetingIds(amount)


    fun saveCurrentPrefs() {
        CoroutineScope(Dispatchers.IO)
                .launch { mikaApplication.meetingPrefs?.also { meetingPrefsDao.insert(it) } }
    }


    fun setFavoritesPush(meetingId: String, value: Boolean) {
        if (meetingId.isBlank()) return
        // Push must be exactly true in the global config; a missing config counts as disabled and
        // also skips the in-memory update below.
        if (mikaApplication.globalConfig?.global?.pushEnabled != true) return

        val notificationsRepository = InjectorUtils.getNotificationsRepository(mikaApplication)

        CoroutineScope(Dispatchers.IO)
                .launch {
                    if (getPrefsByMeetingId(meetingId) == null)
                        meetingPrefsDao.insert(MeetingPrefData(meetingId, favoritesPush = value))
                    else
                        meetingPrefsDao.setFavoritesPush(meetingId, value)


                    // Subscribing runs after the database write inside the same coroutine, so it
                    // follows the stored value.
                    if (value)
                        notificationsRepository.subscribeTimingPush(meetingId)
                    else
                        notificationsRepository.unsubscribeTimingPush(meetingId)
                }
        if (meetingId == mikaApplication.meetingId)
            mikaApplication.meetingPrefs?.favoritesPush = value
    }


    fun delete(meetingId: String?) {
        CoroutineScope(Dispatchers.IO)
                .launch {
                    // A null meetingId clears every record.
                    if (meetingId == null)
                        meetingPrefsDao.deleteAll()
                    else
                        meetingPrefsDao.delete(meetingId)
                }
    }


    fun setAudioExperience(meetingId: String, value: Boolean = true) {
        if (meetingId.isBlank()) return

        CoroutineScope(Dispatchers.IO)
                .launch {
                    if (meetingPrefsDao.getByMeetingId(meetingId) == null)
                        meetingPrefsDao.insert(MeetingPrefData(meetingId, audioExperienceEnabled = value))
                    else
                        meetingPrefsDao.setAudioExperience(meetingId, value)
                }
        if (meetingId == mikaApplication.meetingId)
            mikaApplication.meetingPrefs?.audioExperienceEnabled = value

    }


    fun setAudioFeedback(meetingId: String, value: Boolean = true) {
        if (meetingId.isBlank()) return

        CoroutineScope(Dispatchers.IO).launch {

            if (meetingPrefsDao.getByMeetingId(meetingId) == null)
                meetingPrefsDao.insert(MeetingPrefData(meetingId, audioFeedbackEnabled = value))
            else
                meetingPrefsDao.setAudioFeedback(meetingId, value)
        }
        if (meetingId == mikaApplication.meetingId)
            mikaApplication.meetingPrefs?.audioFeedbackEnabled = value

    }


    /**
     * A null value is stored as null in the map and unsubscribes, because only true subscribes.
     */
    fun setNewsPush(meetingId: String, moduleName: String, value: Boolean?) {
        if (meetingId.isBlank()) return


        CoroutineScope(Dispatchers.IO).launch {
            // For the current meeting the in-memory map itself is changed, inside the coroutine.
            // For another meeting with no record nothing is stored, but the subscription call
            // still runs.
            val prefs = if (meetingId == mikaApplication.meetingId) mikaApplication.meetingPrefs else getPrefsByMeetingId(meetingId)
            prefs?.newsPushes?.set(moduleName, value)
            prefs?.newsPushes?.also {
                meetingPrefsDao.setNewsPushes(meetingId, it)
            }
            InjectorUtils.getNotificationsRepository(mikaApplication).subscribeNews(meetingId, moduleName, value == true)
        }
    }


    fun getAllMeetingIdsWithLogin(): MutableSet<String> =
            meetingPrefsDao.getAllMeetingIdsWithLogin().toMutableSet()


    fun getAllMeetingIdsWithFavoritePush(): MutableSet<String> =
            meetingPrefsDao.getAllMeetingIdsWithFavPush().toMutableSet()


    companion object {
        // Volatile makes a write from one thread visible to the unlocked null check on other
        // threads.
        @Volatile
        private var instance: MeetingPrefsRepository? = null

        fun getInstance(meetingPrefsDao: MeetingPrefsDao, context: Context) =
                instance ?: synchronized(this) {
                    instance ?: MeetingPrefsRepository(meetingPrefsDao,
                            context.applicationContext as MikaApplication).also { instance = it }
                }

    }
}
