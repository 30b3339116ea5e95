/*
 * Room access to meeting_prefs, which has one row per meeting id. Lookups block the caller and
 * return null when the meeting has no row. Each UPDATE changes only its own columns, and it
 * affects nothing if no row exists yet, so insert has to run for a meeting before these setters
 * have any effect.
 */
package de.cyverix.app.common.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MeetingPrefsDao {

    @Query("SELECT * FROM meeting_prefs WHERE meetingId = :meetingId")
    fun getByMeetingId(meetingId: String): MeetingPrefData?

    @Query("SELECT loginId FROM meeting_prefs WHERE meetingId = :meetingId")
    fun getLoginId(meetingId: String): String?

    @Query("SELECT favoritesPush FROM meeting_prefs WHERE meetingId = :meetingId")
    fun getFavoritesPush(meetingId: String): Boolean?

    @Query("SELECT meetingId FROM meeting_prefs WHERE lastVisited IS NOT NULL ORDER BY lastVisited DESC LIMIT :amount")
    fun getMostRecentMeetingIds(amount: Int): List<String>

    /**
     * Meetings whose login id is null or empty are both left out.
     */
    @Query("SELECT meetingId FROM meeting_prefs WHERE loginId IS NOT NULL AND loginId != ''")
    fun getAllMeetingIdsWithLogin(): List<String>

    /**
     * Room stores Booleans as 1 or 0, so rows whose favoritesPush is false or null are left out.
     */
    @Query("SELECT meetingId FROM meeting_prefs WHERE favoritesPush = 1")
    fun getAllMeetingIdsWithFavPush(): List<String>

    /**
     * Replaces the whole row, so every column takes the passed object's value, including defaults
     * such as showTutorial being true.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(meetingPrefData: MeetingPrefData)

    /**
     * Sets all three login columns together; passing null for one of them clears it.
     */
    @Query("UPDATE meeting_prefs SET loginId = :participantId, recordLocator = :recordLocator, personId = :personId WHERE meetingId = :meetingId")
    suspend fun setLogin(meetingId: String, participantId: String?, recordLocator: String?, personId: String?)

    /**
     * The value is written as given, and getMostRecentMeetingIds orders by the stored values, so
     * it has to sort the same way as the other lastVisited entries.
     */
    @Query("UPDATE meeting_prefs SET lastVisited = :dateTime WHERE meetingId = :meetingId")
    suspend fun setLastVisited(meetingId: String, dateTime: String)

    @Query("UPDATE meeting_prefs SET showTutorial = 1 WHERE meetingId = :meetingId")
    suspend fun enableTutorial(meetingId: String)

    @Query("UPDATE meeting_prefs SET showTutorial = 0 WHERE meetingId = :meetingId")
    suspend fun disableTutorial(meetingId: String)

    /**
     * Writing false makes getAllMeetingIdsWithFavPush skip the meeting, just as a null value does.
     */
    @Query("UPDATE meeting_prefs SET favoritesPush = :value WHERE meetingId = :meetingId")
    suspend fun setFavoritesPush(meetingId: String, value: Boolean)

    @Query("DELETE FROM meeting_prefs")
    suspend fun deleteAll()

    @Query("DELETE FROM meeting_prefs WHERE meetingId = :meetingId")
    suspend fun delete(meetingId: String)

    @Query("UPDATE meeting_prefs SET audioExperienceEnabled = :value WHERE meetingId = :meetingId")
    suspend fun setAudioExperience(meetingId: String, value: Boolean)

    @Query("UPDATE meeting_prefs SET audioFeedbackEnabled = :value WHERE meetingId = :meetingId")
    suspend fun setAudioFeedback(meetingId: String, value: Boolean)

    /**
     * Overwrites the whole map, so to change one module's choice the caller passes the full map
     * with that entry changed.
     */
    @Query("UPDATE meeting_prefs SET newsPushes = :newsPushes WHERE meetingId = :meetingId")
    suspend fun setNewsPushes(meetingId: String, newsPushes: MutableMap<String, Boolean?>)
}
