/*
 * Room entity for the "polylines" table, holding an encoded polyline and next and last date-time
 * strings for each participant, meeting and file start time.
 */
package de.cyverix.app.common.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The three columns together form the key, so two rows can never share the same participant,
 * meeting and file start time.
 */
@Entity(
    tableName = "polylines",
    primaryKeys = ["id_participant", "id_meeting", "fileStartTime"]
)
data class PolylineData(
    @ColumnInfo(name = "id_participant") val idParticipant: String,
    @ColumnInfo(name = "id_meeting") val idMeeting: String,
    val fileStartTime: String,
    var nextDateTime: String,
    var nextDateTimeUrlEncoded: String,
    var lastDateTime: String,
    var encodedPolyline: String
)
