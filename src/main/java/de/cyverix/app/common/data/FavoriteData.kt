package de.cyverix.app.common.data

import androidx.room.Entity

/** A participant the user follows in a meeting */
@Entity(tableName = "favorites", primaryKeys = ["meetingId", "participantId"])
data class FavoriteData(
    val meetingId: String,
    val participantId: String,
    val displayName: String?,
    val displayNameShort: String?,
    val club: String?,
    val eventKey: String?
)
