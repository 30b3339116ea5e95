package de.cyverix.app.common.data

import androidx.room.Entity

/** A push topic the device is subscribed to for a meeting */
@Entity(tableName = "notifications", primaryKeys = ["meetingId", "topicName"])
data class NotificationData(
    val meetingId: String,
    val topicName: String,
    val subscriptionArn: String
)
