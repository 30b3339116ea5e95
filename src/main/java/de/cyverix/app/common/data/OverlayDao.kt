/*
 * Room access to overlays, which are read per category as a Flow.
 */
package de.cyverix.app.common.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OverlayDao {

    /** The overlays of one category */
    @Query("SELECT * FROM overlay WHERE idCategory = :idCategory")
    fun findByIdCategory(idCategory: String): Flow<List<OverlayData>>

    /**
     * With no conflict strategy given, inserting a row whose key already exists throws instead of
     * replacing it.
     */
    @Insert
    suspend fun insert(overlayData: OverlayData)

    @Query("DELETE FROM overlay")
    suspend fun deleteAll()
}
