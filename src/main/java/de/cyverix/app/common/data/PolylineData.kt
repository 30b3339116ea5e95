package de.cyverix.app.common.data

import androidx.room.Entity

/**
 * The three columns together form the key, so there is one row per participant, meeting and file
 * start time.
 */
@Entity(
    tableName = "polyline",
    primaryKeys = ["idParticipant", "idMeeting", "fileStartTime"]
)
data class PolylineData(
    val idParticipant: String,
    val idMeeting: String,
    val fileStartTime: String,
    var nextDateTime: String,
    var nextDateTimeUrlEncoded: String,
    var lastDateTime: String,
    var encodedPolyline: String
)
