package de.cyverix.app.common.dom

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose

/**
 * A GPS position of the tracked participant, kept until it is uploaded. Positions of one
 * tracking file share their fileStartTime; uploadFlag names the API they go to, and fileMarker
 * marks the start or the stop of tracking.
 */
@Entity(tableName = "geo_positions")
data class PositionData(
    @Expose val idParticipant: String,
    @Expose val idMeeting: String,
    @Expose val lat: Double,
    @Expose val lng: Double,
    @Expose val dateTime: String,
    @Expose val gpsKph: Float?,
    @Expose val kph: Float?,
    @Expose val distance: Double?,
    @Expose val altitude: Double?,
    @Expose val fileStartTime: String,
    val uploadFlag: String,
    @Expose val fileMarker: String? = null,
    val uploaded: Boolean = false,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
