/*
 * Room access to course tracks, keyed by meeting and track id.
 */
package de.cyverix.app.common.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {

    /**
     * Emits null while the track is not stored, and emits again when the track is written.
     */
    @Query("SELECT * FROM tracks WHERE idMeeting = :idMeeting AND idTrack = :idTrack")
    fun getSpecificTrack(idMeeting: String, idTrack: String): Flow<TrackData?>

    @Query("SELECT * FROM tracks WHERE idMeeting = :idMeeting")
    fun getTrackData(idMeeting: String): Flow<List<TrackData?>?>

    /**
     * Storing a track again replaces its stored colour.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(trackData: TrackData)
}
