package de.cyverix.app.common.dom

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A GPS position of the tracked participant, kept until it is uploaded. Positions of one
 * tracking file share their fileStartTime; uploadFlag names the API they go to, and fileMarker
 * marks the start or the stop of tracking.
 */
@Entity(tableName = "geo_positions")
data class PositionData(
    val idParticipant: String,
    val idMeeting: String,
    val lat: Double,
    val lng: Double,
    val dateTime: String,
    val gpsKph: Float?,
    val kph: Float?,
    val distance: Double?,
    val altitude: Double?,
    val fileStartTime: String,
    val uploadFlag: String,
    val fileMarker: String? = null,
    val uploaded: Boolean = false,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
