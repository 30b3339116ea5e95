/*
 * Holds a single shared instance over FavoritesDao. Reads pass straight through to the DAO. Each
 * write starts its own coroutine on the IO dispatcher and returns at once, so the caller never
 * waits for the database and never learns whether the write failed.
 */
package de.cyverix.app.common.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class FavoritesRepository private constructor(private val favoritesDao: FavoritesDao) {

    companion object {

        @Volatile private var instance: FavoritesRepository? = null

        /**
         * Double-checked locking: only the first call's DAO is kept, and later calls ignore their
         * argument.
         */
        fun getInstance(favoritesDao: FavoritesDao) =
            instance ?: synchronized(this) {
                instance ?: FavoritesRepository(favoritesDao).also { instance = it }
            }
    }

    /** Blocks, so it runs off the main thread. */
    fun countForMeetingId(meetingId: String): Int = favoritesDao.countForMeetingId(meetingId)

    /**
     * The Flow emits again after any write to the table, so the list follows what storeFavorite
     * and removeFavorite do once their coroutines finish.
     */
    fun getAll(meetingId: String): Flow<List<FavoriteData>> = favoritesDao.getAll(meetingId)

    fun getAllIds(meetingId: String): Flow<List<String>> = favoritesDao.getAllIds(meetingId)

    /** Blocks, so it runs off the main thread. */
    fun getAllIdsStatic(meetingId: String): List<String> = favoritesDao.getAllIdsStatic(meetingId)

    /**
     * Returns before the row is written, so getAllIdsStatic called right afterwards may not
     * include the new favourite yet.
     */
    fun storeFavorite(favorite: FavoriteData) {
        CoroutineScope(Dispatchers.IO).launch { favoritesDao.insert(favorite) }
    }

    fun removeFavorite(meetingId: String, participantId: String) {
        // Deleting an id that is not stored removes nothing and raises no error.
        CoroutineScope(Dispatchers.IO).launch { favoritesDao.delete(meetingId, participantId) }
    }

    /** A null id deletes the favourites of every meeting. */
    fun deleteAll(meetingId: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            if (meetingId == null) favoritesDao.deleteAll() else favoritesDao.deleteForMeetingId(meetingId)
        }
    }
}
