/*
 * Exercises the notifications repository against the SNS calls recorded by the base test. Each
 * test waits for the credentials provider before subscribing. It then checks the repository's
 * count for the meeting and the topic ARNs of the recorded subscriptions. The topic names in the
 * keys are built from an environment prefix, the kind of push, the meeting id and, for single
 * participants, the participant id. One test reaches the participant topic through the login
 * screens rather than the repository.
 */
package de.cyverix.app.push

import android.content.Intent
import android.view.View
import android.widget.EditText
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.tracking.LoginActivity
import de.cyverix.app.tracking.LoginRelayActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : StandInTest() {

    @Test
    fun aFavoriteSubscriptionReachesSnsUnderItsTopicAndIsUnsubscribed() {
        val notifications = InjectorUtils.getNotificationsRepository(app)
        // Subscribing needs the credentials provider, so the test waits for it first.
        eventually { AWSUtils.credentialsProvider != null }

        notifications.subscribeFavorite("citymarathon26", "1002")
        eventually { notifications.count("citymarathon26") == 1 }
        // getValue throws if no topic of that name was created, so this also checks the name built
        // from the meeting and participant ids.
        val topicArn = sns.topics.getValue("mika-production-favorite-citymarathon26-1002")
        assertEquals(listOf(topicArn), sns.subscriptions.values.map { it.topicArn })
        // The set of endpoints used by subscriptions must equal the set of registered endpoints,
        // so no subscription points to an unknown endpoint and no endpoint is left without one.
        assertEquals(sns.endpoints.keys, sns.subscriptions.values.map { it.endpointArn }.toSet())

        // Unsubscribing is expected to remove both the repository row and the SNS subscription.
        notifications.unsubscribeFavorite("citymarathon26", "1002")
        eventually { notifications.count("citymarathon26") == 0 }
        assertEquals(0, sns.subscriptions.size)
    }

    @Test
    fun aLoginWithThePushOnSubscribesTheParticipantsTopic() {
        app.meetingId = "citymarathon26"
        startApp()
        eventually { AWSUtils.credentialsProvider != null }
        // The favourites push is switched on before the login, so logging in with participant 1003
        // is expected to subscribe that participant's topic.
        InjectorUtils.getMeetingPrefsRepository(app).setFavoritesPush("citymarathon26", true)
        val intent = Intent(app, LoginActivity::class.java).putExtra(AppConstants.INTENT_KEY_MODULE_NAME, "tracking")
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.login_code).setText("DIEHL-1003")
        login.findViewById<View>(R.id.login_button).performClick()
        // The login only records the intent for the relay screen, which is built here from that
        // intent.
        Robolectric.buildActivity(LoginRelayActivity::class.java, nextStarted(login)).setup()
        val notifications = InjectorUtils.getNotificationsRepository(app)
        eventually { notifications.count("citymarathon26") == 1 }
        assertEquals(sns.topics["mika-production-participant-citymarathon26-1003"], sns.subscriptions.values.single().topicArn)
        // Passing null means no single meeting, and afterwards the SNS record must be empty.
        notifications.unsubscribeAll(null)
        eventually { sns.subscriptions.isEmpty() }
    }

    @Test
    fun timingPushSubscribesEveryFavoriteAndUnsubscribeAllEndsThem() {
        val favorites = InjectorUtils.getFavoritesRepository(app)
        for (id in listOf("1001", "1005")) favorites.storeFavorite(FavoriteData("citymarathon26", id, null, null, null, "mar"))
        // The test waits for both favourite rows and for the credentials before it subscribes.
        eventually { favorites.countForMeetingId("citymarathon26") == 2 && AWSUtils.credentialsProvider != null }
        val notifications = InjectorUtils.getNotificationsRepository(app)

        notifications.subscribeTimingPush("citymarathon26")
        // Two stored favourites give a count of 2 after subscribeTimingPush.
        eventually { notifications.count("citymarathon26") == 2 }
        // Unsubscribing everything for the meeting takes the count from 2 to 0 and must also empty
        // the SNS record.
        notifications.unsubscribeAll("citymarathon26")
        eventually { notifications.count("citymarathon26") == 0 }
        assertEquals(0, sns.subscriptions.size)
    }
}
