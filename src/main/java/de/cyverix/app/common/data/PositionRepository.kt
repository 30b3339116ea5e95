/*
 * Wraps PositionDao in a single shared instance for stored positions. Uploaders fetch the next
 * file's positions using a flag ("api_hub" or "movement"). They then pass a list of Long keys to
 * processUploaded, which either deletes those rows or marks them as uploaded. Reads block the
 * caller, while writes are launched on the IO dispatcher and are not awaited. setFileMarkerStop
 * writes the stop marker onto the latest row.
 */
package de.cyverix.app.common.data

import de.cyverix.app.common.dom.PositionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PositionRepository private constructor(
    private val positionDao: PositionDao) {

    companion object {

        /**
         * Marker strings that label a file boundary; this class itself only writes the stop
         * marker.
         */
        const val FILE_MARKER_START = "tracking_start"
        const val FILE_MARKER_STOP = "tracking_stop"

        @Volatile private var instance: PositionRepository? = null

        fun getInstance(positionDao: PositionDao) =
            instance ?: synchronized(this) {
                instance ?: PositionRepository(positionDao).also { instance = it }
            }
    }

    fun containsDataNotUploaded(): Boolean {
        return (positionDao.countDataNotUploaded() > 0)
    }

    fun deleteUntilDNS(participantId: String) {
        // non-blocking delete within extra co-routine:
        CoroutineScope(Dispatchers.IO).launch {
            positionDao.deleteUntilDNS(participantId)
        }
    }

    /**
     * A negative amount, including the default -1, fetches the whole next file; any other value is
     * passed to the DAO overload, e.g. 50. An empty list becomes null, so callers check only for
     * null.
     */
    fun getUploadListForApiHub(amount: Int = -1): List<PositionData>? {
        val uploadList: List<PositionData>
        if (amount < 0) {
            uploadList = positionDao.getFile(positionDao.getNextFileStartTime("api_hub"))
        } else {
            uploadList = positionDao.getFile(positionDao.getNextFileStartTime("api_hub"), amount)
        }
        return if (uploadList.isEmpty()) null else uploadList
    }

    /**
     * Same as the unlimited case above, but it uses the "movement" flag.
     */
    fun getUploadListForMovementApi(): List<PositionData>? {
        val uploadList: List<PositionData> = positionDao.getFile(positionDao.getNextFileStartTime("movement"))
        return if (uploadList.isEmpty()) null else uploadList
    }

    /**
     * With delete true the listed rows are removed; with false they stay and are only marked as
     * uploaded. Because this runs asynchronously, an immediate next fetch may return the same rows
     * again.
     */
    fun processUploaded(
        list: List<Long>,
        delete: Boolean) {

        // non-blocking update/delete within extra co-routine:
        CoroutineScope(Dispatchers.IO).launch {
            if (delete) {
                positionDao.delete(list)
            } else {
                positionDao.setToUploaded(list)
            }
        }
    }

    /**
     * Unlike the other writers, this returns the launched Job, so a caller can join it before
     * reading.
     */
    fun setFileMarkerStop(uploadFlag: String) =
        // non-blocking update within extra co-routine:
        CoroutineScope(Dispatchers.IO).launch {
            positionDao.setFileMarkerOnLatest(FILE_MARKER_STOP, uploadFlag)
        }

    fun store(position: PositionData) {
        // non-blocking insert within extra co-routine:
        CoroutineScope(Dispatchers.IO).launch {
            positionDao.insert(position)
        }
    }
}
