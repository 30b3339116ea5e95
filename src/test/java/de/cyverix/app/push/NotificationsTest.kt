package de.cyverix.app.push

import de.cyverix.app.StandInTest
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.util.InjectorUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : StandInTest() {

    @Test
    fun aFavoriteSubscriptionReachesSnsUnderItsTopicAndIsUnsubscribed() {
        val notifications = InjectorUtils.getNotificationsRepository(app)
        eventually { AWSUtils.credentialsProvider != null }

        notifications.subscribeFavorite("citymarathon26", "1002")
        eventually { notifications.count("citymarathon26") == 1 }
        val topicArn = sns.topics.getValue("mika-production-favorite-citymarathon26-1002")
        assertEquals(listOf(topicArn), sns.subscriptions.values.map { it.topicArn })
        assertEquals(sns.endpoints.keys, sns.subscriptions.values.map { it.endpointArn }.toSet())

        notifications.unsubscribeFavorite("citymarathon26", "1002")
        eventually { notifications.count("citymarathon26") == 0 }
        assertEquals(0, sns.subscriptions.size)
    }

    @Test
    fun timingPushSubscribesEveryFavoriteAndUnsubscribeAllEndsThem() {
        val favorites = InjectorUtils.getFavoritesRepository(app)
        for (id in listOf("1001", "1005")) favorites.storeFavorite(FavoriteData("citymarathon26", id, null, null, null, "mar"))
        eventually { favorites.countForMeetingId("citymarathon26") == 2 && AWSUtils.credentialsProvider != null }
        val notifications = InjectorUtils.getNotificationsRepository(app)

        notifications.subscribeTimingPush("citymarathon26")
        eventually { notifications.count("citymarathon26") == 2 }
        notifications.unsubscribeAll("citymarathon26")
        eventually { notifications.count("citymarathon26") == 0 }
        assertEquals(0, sns.subscriptions.size)
    }
}
