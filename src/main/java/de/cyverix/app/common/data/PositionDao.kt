package de.cyverix.app.common.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import de.cyverix.app.common.dom.PositionData

@Dao
interface PositionDao {

    @Query("SELECT COUNT(*) FROM geo_positions WHERE uploaded = 0")
    fun countDataNotUploaded(): Int

    /** Drops the stored positions of a participant who did not start */
    @Query("DELETE FROM geo_positions WHERE idParticipant = :participantId")
    suspend fun deleteUntilDNS(participantId: String)

    /** The oldest file with positions still to upload to [uploadFlag]'s API; null when none */
    @Query("SELECT fileStartTime FROM geo_positions WHERE uploadFlag = :uploadFlag AND uploaded = 0 ORDER BY id LIMIT 1")
    fun getNextFileStartTime(uploadFlag: String): String?

    @Query("SELECT * FROM geo_positions WHERE fileStartTime = :fileStartTime AND uploaded = 0 ORDER BY id")
    fun getFile(fileStartTime: String?): List<PositionData>

    @Query("SELECT * FROM geo_positions WHERE fileStartTime = :fileStartTime AND uploaded = 0 ORDER BY id LIMIT :amount")
    fun getFile(fileStartTime: String?, amount: Int): List<PositionData>

    @Query("DELETE FROM geo_positions WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    @Query("UPDATE geo_positions SET uploaded = 1 WHERE id IN (:ids)")
    suspend fun setToUploaded(ids: List<Long>)

    /** Tags the latest row with [marker] and leaves it to the next upload, also when it was uploaded */
    @Query("UPDATE geo_positions SET fileMarker = :marker, uploaded = 0 WHERE id = (SELECT MAX(id) FROM geo_positions WHERE uploadFlag = :uploadFlag)")
    suspend fun setFileMarkerOnLatest(marker: String, uploadFlag: String)

    @Insert
    suspend fun insert(position: PositionData)
}
