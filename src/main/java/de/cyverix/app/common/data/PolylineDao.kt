/*
 * Defines the Room queries for the polylines table, keyed by participant, meeting and
 * fileStartTime. The reads are a live Flow of encoded polylines plus blocking count and lookup
 * queries; the writes replace, update and clear rows.
 */
package de.cyverix.app.common.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
public interface PolylineDao {

    /**
     * Reads the participant's polylines in file order; the Flow emits again whenever that table
     * changes.
     */
    @Query("""SELECT id_participant AS idParticipant, fileStartTime, encodedPolyline FROM polylines
                    WHERE id_participant = :idParticipant
                    AND id_meeting = :idMeeting
                    ORDER BY fileStartTime""")
    /**
     * The column is aliased so Room can fill GeoPositionDataTuple by field name.
     */
    public fun findBy(idParticipant: String, idMeeting: String): Flow<List<GeoPositionDataTuple>>

    /**
     * REPLACE overwrites a row with a clashing key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public suspend fun insert(polylineData: PolylineData)

    @Update
    public suspend fun update(polylineData: PolylineData)

    /**
     * This is not suspend, so it runs on the calling thread and deletes every row for all
     * participants and meetings.
     */
    @Query("""DELETE FROM polylines""")
    public fun clearData()

    @Query("""SELECT COUNT(*) FROM polylines 
                    WHERE id_participant = :idParticipant
                    AND id_meeting = :idMeeting
                    AND fileStartTime = :fileStartTime""")
    /**
     * Returns 0 when nothing matches. fileStartTime is compared as text, so it must be formatted
     * exactly as stored.
     */
    public fun countBy(idParticipant: String, idMeeting: String, fileStartTime: String): Int

    @Query("""SELECT * FROM polylines 
                    WHERE id_participant = :idParticipant
                    AND id_meeting = :idMeeting
                    AND fileStartTime = :fileStartTime""")
    /**
     * Blocking like countBy, and returns null when no row matches.
     */
    public fun findByBlocked(idParticipant: String, idMeeting: String, fileStartTime: String):
            PolylineData?
}
