/*
 * Wraps PolylineDao in a single shared instance. countBy and getByBlocked run on the caller's
 * thread and return their result directly, and getBy hands back the DAO's Flow. clearData, insert
 * and update are launched on the IO dispatcher and return before the write has finished. A read
 * made straight after one of these writes may therefore not see it yet.
 */
package de.cyverix.app.common.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class PolylineRepository private constructor(
    private val polylineDao: PolylineDao) {

    companion object {

        @Volatile private var instance: PolylineRepository? = null

        /**
         * Double-checked locking: the volatile field lets the unlocked read see a fully built
         * instance. Once an instance exists, the DAO passed on later calls is ignored.
         */
        fun getInstance(polylineDao: PolylineDao) =
            instance ?: synchronized(this) {
                instance ?: PolylineRepository(polylineDao).also { instance = it }
            }
    }

    fun clearData() {
        // Each call builds its own scope that nothing keeps, so the caller gets no handle to wait
        // for or cancel the work.
        CoroutineScope(Dispatchers.IO).launch {
            polylineDao.clearData()
        }
    }

    fun countBy(
        idParticipant: String,
        idMeeting: String,
        fileStartTime: String
    ): Int = polylineDao.countBy(idParticipant, idMeeting, fileStartTime)

    fun getBy(idParticipant: String, idMeeting: String): Flow<List<GeoPositionDataTuple>> =
        polylineDao.findBy(idParticipant, idMeeting)

    /**
     * Blocking lookup of one row by its full key; null means no row matched.
     */
    fun getByBlocked(
        idParticipant: String, idMeeting: String, fileStartTime: String): PolylineData? {
        return polylineDao.findByBlocked(idParticipant, idMeeting, fileStartTime)
    }

    fun insert(polylineData: PolylineData) {
        // non-blocking insert within extra co-routine:
        CoroutineScope(Dispatchers.IO).launch {
            polylineDao.insert(polylineData)
        }
    }

    fun update(polylineData: PolylineData) {
        // non-blocking update within extra co-routine:
        CoroutineScope(Dispatchers.IO).launch {
            polylineDao.update(polylineData)
        }
    }
}
