/*
 * Room DAO for race_info rows: an insert that replaces on conflict, an update, and an observable
 * lookup by participant.
 */
package de.cyverix.app.common.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface RaceInfoDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(raceInfoData: RaceInfoData)

    /**
     * The LiveData emits again whenever race_info changes and holds null when no row matches.
     */
    @Query("""
      SELECT * FROM race_info WHERE idParticipant = :idParticipant""")
    fun getRaceInfoData(idParticipant: String): LiveData<RaceInfoData?>

    @Update
    suspend fun update(raceInfoData: RaceInfoData)
}
