package de.cyverix.app.common.data

import androidx.room.Entity
import com.google.gson.annotations.Expose

/** A participant the user follows in a meeting, as the participant search also lists them */
@Entity(tableName = "favorites", primaryKeys = ["meetingId", "participantId"])
data class FavoriteData(
    @Expose val meetingId: String,
    @Expose val participantId: String,
    @Expose val displayName: String?,
    @Expose val displayNameShort: String?,
    @Expose val club: String?,
    @Expose val eventKey: String?
)
