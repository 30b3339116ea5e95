package de.cyverix.app.common.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

public class OverlayCategoryRepository private constructor(
    private val overlayCategoryDao: OverlayCategoryDao,
) {
    public fun getOverlayCategories(idMeeting: String): Flow<List<OverlayCategoryData>> =
        overlayCategoryDao.findByIdMeeting(idMeeting)

    /** Stores [overlayCategoryData], replacing the category of the same id */
    public suspend fun insert(overlayCategoryData: OverlayCategoryData): Unit = overlayCategoryDao.insert(overlayCategoryData)

    /** Deletes the categories of [idMeeting], or all categories when it is null. */
    public fun delete(idMeeting: String?): Job {
        // Runs on a new scope and returns the Job, so callers can join it before writing; overlay
        // rows of deleted categories go too, via the cascade.
        return CoroutineScope(Dispatchers.Default).launch {
            if (idMeeting == null) {
                overlayCategoryDao.deleteAll()
            } else {
                overlayCategoryDao.delete(idMeeting)
            }
        }
    }

    public companion object {
        @Volatile
        private var instance: OverlayCategoryRepository? = null

        public fun getInstance(
            overlayCategoryDao: OverlayCategoryDao,
        ): OverlayCategoryRepository {
            // Fast path without locking; @Volatile makes a published instance visible here. After
            // the first call the dao argument is ignored.
            instance?.let { return it }
            synchronized(this) {
                val i = instance
                if (i == null) {
                    val freshInstance = OverlayCategoryRepository(overlayCategoryDao)
                    instance = freshInstance
                    return freshInstance
                }
                return i
            }
        }
    }
}
