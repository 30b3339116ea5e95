/*
 * Room access to the stored push subscriptions. Each row is keyed by meeting and topic and holds
 * the subscription ARN that is needed to unsubscribe later. The reads block the caller, and the
 * writes are suspend functions.
 */
package de.cyverix.app.common.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NotificationsDao {

    @Query("SELECT COUNT(*) FROM notifications WHERE meetingId = :meetingId")
    fun count(meetingId: String): Int

    /**
     * Returns null when there is no stored subscription for that topic.
     */
    @Query("SELECT * FROM notifications WHERE meetingId = :meetingId AND topicName = :topicName")
    fun get(meetingId: String, topicName: String): NotificationData?

    @Query("SELECT * FROM notifications WHERE meetingId = :meetingId")
    fun getForMeetingId(meetingId: String): List<NotificationData>

    /**
     * Lists the subscriptions of every meeting.
     */
    @Query("SELECT * FROM notifications")
    fun getAll(): List<NotificationData>

    /**
     * Subscribing to the same topic again overwrites the stored subscription ARN.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(notificationData: NotificationData)

    @Query("DELETE FROM notifications WHERE meetingId = :meetingId AND topicName = :topicName")
    suspend fun delete(meetingId: String, topicName: String)
}
