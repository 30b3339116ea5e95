package de.cyverix.app.common.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.joda.time.DateTime

/** What the user chose for one meeting */
@Entity(tableName = "meeting_prefs")
data class MeetingPrefData(
    @PrimaryKey val meetingId: String,
    var loginId: String? = null,
    var recordLocator: String? = null,
    var personId: String? = null,
    var showTutorial: Boolean = true,
    var favoritesPush: Boolean? = null,
    var audioExperienceEnabled: Boolean = false,
    var audioFeedbackEnabled: Boolean = false,
    var lastVisited: DateTime? = null,
    var newsPushes: MutableMap<String, Boolean?>? = mutableMapOf()
)
