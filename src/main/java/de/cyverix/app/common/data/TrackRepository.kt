/*
 * Holds a single shared instance that passes track reads through to TrackDao as Flows.
 */
package de.cyverix.app.common.data

import kotlinx.coroutines.flow.Flow

class TrackRepository private constructor(private val trackDao: TrackDao) {

    companion object {

        @Volatile private var instance: TrackRepository? = null

        /**
         * Only the DAO from the first call is kept; later arguments are ignored.
         */
        fun getInstance(trackDao: TrackDao) =
            instance ?: synchronized(this) {
                instance ?: TrackRepository(trackDao).also { instance = it }
            }
    }

    fun getSpecificTrack(idMeeting: String, idTrack: String): Flow<TrackData?> =
        trackDao.getSpecificTrack(idMeeting, idTrack)

    fun getTrackData(idMeeting: String): Flow<List<TrackData?>?> = trackDao.getTrackData(idMeeting)
}
