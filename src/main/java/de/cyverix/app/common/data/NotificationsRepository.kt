package de.cyverix.app.common.data

import android.content.Context
import android.preference.PreferenceManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.push.AWSUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subscribes the device's push endpoint to the topics of a meeting and remembers each
 * subscription, so that it can be unsubscribed. The SNS calls run on the IO dispatcher.
 */
class NotificationsRepository private constructor(
    private val notificationsDao: NotificationsDao,
    private val context: Context
) {

    companion object {
        private const val KEY_ENDPOINT_ARN = "snsEndpointArn"

        @Volatile private var instance: NotificationsRepository? = null

        fun getInstance(notificationsDao: NotificationsDao, context: Context) =
            instance ?: synchronized(this) {
                instance ?: NotificationsRepository(notificationsDao, context.applicationContext).also { instance = it }
            }
    }

    private val favoritesRepository by lazy { InjectorUtils.getFavoritesRepository(context) }

    /** Subscribes the favourites of the meeting */
    fun subscribeTimingPush(meetingId: String) = launch {
        favoritesRepository.getAllIdsStatic(meetingId).forEach {
            subscribe(meetingId, AWSUtils.getTopicNameForFavorite(meetingId, it))
        }
    }

    fun unsubscribeTimingPush(meetingId: String) = launch {
        favoritesRepository.getAllIdsStatic(meetingId).forEach {
            unsubscribe(meetingId, AWSUtils.getTopicNameForFavorite(meetingId, it))
        }
    }

    /** Subscribes the logged-in participant's own topic */
    fun subscribeLogin(meetingId: String) = launch {
        InjectorUtils.getMeetingPrefsRepository(context).getPrefsByMeetingId(meetingId)?.loginId?.let {
            subscribe(meetingId, AWSUtils.getTopicNameForParticipant(meetingId, it))
        }
    }

    fun subscribeFavorite(meetingId: String, participantId: String) = launch {
        subscribe(meetingId, AWSUtils.getTopicNameForFavorite(meetingId, participantId))
    }

    fun unsubscribeFavorite(meetingId: String, participantId: String) = launch {
        unsubscribe(meetingId, AWSUtils.getTopicNameForFavorite(meetingId, participantId))
    }

    /** Subscribes the news of the meeting's module, or unsubscribes them when not [on] */
    fun subscribeNews(meetingId: String, moduleName: String, on: Boolean) = launch {
        val topicName = AWSUtils.getTopicNameForNews(meetingId, moduleName)
        if (on) subscribe(meetingId, topicName) else unsubscribe(meetingId, topicName)
    }

    /** A null id unsubscribes every meeting. */
    fun unsubscribeAll(meetingId: String?) = launch {
        val notifications = if (meetingId == null) notificationsDao.getAll() else notificationsDao.getForMeetingId(meetingId)
        notifications.forEach { unsubscribe(it.meetingId, it.topicName) }
    }

    /** Blocks, so it runs off the main thread. */
    fun count(meetingId: String): Int = notificationsDao.count(meetingId)

    private fun launch(block: suspend () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch { block() }
    }

    private suspend fun subscribe(meetingId: String, topicName: String) {
        val endpointArn = getEndpointArn() ?: return
        val subscriptionArn = AWSUtils.subscribeTopic(AWSUtils.createTopic(topicName), endpointArn) ?: return
        notificationsDao.insert(NotificationData(meetingId, topicName, subscriptionArn))
    }

    private suspend fun unsubscribe(meetingId: String, topicName: String) {
        val notification = notificationsDao.get(meetingId, topicName) ?: return
        if (AWSUtils.unSubscribeTopic(notification.subscriptionArn)) {
            notificationsDao.delete(meetingId, topicName)
            if (notificationsDao.getAll().isEmpty()) unregisterEndpoint()
        }
    }

    /** With no subscription left, the device's endpoint is unregistered and its ARN forgotten */
    private fun unregisterEndpoint() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.getString(KEY_ENDPOINT_ARN, null)?.let { AWSUtils.unRegisterDeviceEndpoint(it) }
        prefs.edit().remove(KEY_ENDPOINT_ARN).apply()
    }

    /** The device's endpoint, registered with its push token the first time */
    private fun getEndpointArn(): String? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_ENDPOINT_ARN, null)
            ?: AWSUtils.registerDeviceEndpoint(Tasks.await(FirebaseMessaging.getInstance().token), null)
                ?.also { prefs.edit().putString(KEY_ENDPOINT_ARN, it).apply() }
    }
}
