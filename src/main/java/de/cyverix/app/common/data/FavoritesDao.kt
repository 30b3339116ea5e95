/*
 * Room access to the favourites table, whose rows are keyed by meeting and participant together.
 * Every read is for one meeting: the Flow reads emit again whenever the table changes, while the
 * count and the static id list block the calling thread. All writes are suspend functions.
 */
package de.cyverix.app.common.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoritesDao {

    @Query("SELECT COUNT(*) FROM favorites WHERE meetingId = :meetingId")
    fun countForMeetingId(meetingId: String): Int

    /**
     * SQLite sorts null display names ahead of the others in ascending order.
     */
    @Query("SELECT * FROM favorites WHERE meetingId = :meetingId ORDER BY displayName")
    fun getAll(meetingId: String): Flow<List<FavoriteData>>

    @Query("SELECT participantId FROM favorites WHERE meetingId = :meetingId")
    fun getAllIds(meetingId: String): Flow<List<String>>

    @Query("SELECT participantId FROM favorites WHERE meetingId = :meetingId")
    fun getAllIdsStatic(meetingId: String): List<String>

    /**
     * Adding a favourite that already exists for the meeting overwrites its names, club and event
     * key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(favoriteData: FavoriteData)

    @Query("DELETE FROM favorites WHERE meetingId = :meetingId AND participantId = :participantId")
    suspend fun delete(meetingId: String, participantId: String)

    @Query("DELETE FROM favorites WHERE meetingId = :meetingId")
    suspend fun deleteForMeetingId(meetingId: String)

    @Query("DELETE FROM favorites")
    suspend fun deleteAll()
}
