package de.cyverix.app.common.data

import androidx.room.Entity

/** A course track of a meeting, drawn in its CSS colour */
@Entity(tableName = "tracks", primaryKeys = ["idMeeting", "idTrack"])
data class TrackData(
    val idMeeting: String,
    val idTrack: String,
    val colorCss: String
)
