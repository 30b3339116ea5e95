package de.cyverix.app.common.data

import androidx.lifecycle.LiveData
import de.cyverix.app.common.dom.SplitResultData

/** The latest split results of the requested participants, as MikaApplication stores them */
class SplitResultRepository private constructor(private val splitResultDao: SplitResultDao) {

    companion object {

        @Volatile private var instance: SplitResultRepository? = null

        fun getInstance(splitResultDao: SplitResultDao) =
            instance ?: synchronized(this) {
                instance ?: SplitResultRepository(splitResultDao).also { instance = it }
            }
    }

    fun getSplitResult(participantId: String): LiveData<SplitResultData?> = splitResultDao.getSplitResult(participantId)

    fun getSplitResultsLiveData(): LiveData<List<SplitResultData>> = splitResultDao.getSplitResults()

    /** Blocks, so it runs off the main thread. */
    fun getSplitResultStatic(loginId: String): SplitResultData? = splitResultDao.getSplitResultStatic(loginId)

    /** Blocks, so it runs off the main thread. */
    fun getEventKey(meetingId: String, loginId: String): String? = splitResultDao.getEventKey(meetingId, loginId)

    suspend fun store(splitResults: List<SplitResultData>) = splitResultDao.insert(splitResults)
}
