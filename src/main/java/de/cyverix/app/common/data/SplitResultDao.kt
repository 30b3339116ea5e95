/*
 * Room access to split results. The LiveData reads emit again when the table changes, and emit
 * null when there is no row. The static reads block the caller.
 */
package de.cyverix.app.common.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.cyverix.app.common.dom.SplitResultData

@Dao
interface SplitResultDao {

    @Query("SELECT * FROM split_results WHERE idParticipant = :idParticipant")
    fun getSplitResult(idParticipant: String): LiveData<SplitResultData?>

    /**
     * Returns the whole table, not filtered by meeting.
     */
    @Query("SELECT * FROM split_results")
    fun getSplitResults(): LiveData<List<SplitResultData>>

    /**
     * Blocks the caller and returns null when the participant has no stored result.
     */
    @Query("SELECT * FROM split_results WHERE idParticipant = :idParticipant")
    fun getSplitResultStatic(idParticipant: String): SplitResultData?

    @Query("SELECT eventKey FROM split_results WHERE meetingId = :meetingId AND idParticipant = :idParticipant")
    fun getEventKey(meetingId: String, idParticipant: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(splitResults: List<SplitResultData>)
}
