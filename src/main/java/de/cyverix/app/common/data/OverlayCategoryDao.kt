/*
 * Room access to overlay categories. Categories are read per meeting as a Flow ordered by
 * sortIndex, and they are deleted either for one meeting or all at once.
 */
package de.cyverix.app.common.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OverlayCategoryDao {

    @Query("SELECT * FROM overlay_categories WHERE idMeeting = :idMeeting ORDER BY sortIndex")
    fun findByIdMeeting(idMeeting: String): Flow<List<OverlayCategoryData>>

    /**
     * Writing a category again under the same key replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(overlayCategoryData: OverlayCategoryData)

    @Query("DELETE FROM overlay_categories")
    suspend fun deleteAll()

    @Query("DELETE FROM overlay_categories WHERE idMeeting = :idMeeting")
    suspend fun delete(idMeeting: String)
}
