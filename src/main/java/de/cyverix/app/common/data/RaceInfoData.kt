package de.cyverix.app.common.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The race info measured on this device for the tracked participant: speed in m/s, pace in
 * seconds per km and distance in m, as last sent.
 */
@Entity(tableName = "race_info")
data class RaceInfoData(
    @PrimaryKey val idParticipant: String,
    val lastSentData: String,
    val speed: Float,
    val pace: Float,
    val totalDistance: Float
)
