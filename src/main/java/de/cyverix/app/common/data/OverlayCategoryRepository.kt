package de.cyverix.app.common.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

public class OverlayCategoryRepository private constructor(
    private val overlayCategoryDao: OverlayCategoryDao,
) {
    public fun getOverlayCategories(idMeeting: String): Flow<List<OverlayCategoryData>> =
        overlayCategoryDao.findByIdMeeting(idMeeting)

    /** Deletes the categories of [idMeeting], or all categories when it is null. */
    public fun delete(idMeeting: String?) {
        // Runs on a new scope and returns at once, so callers cannot wait for it; overlay rows of
        // deleted categories go too, via the cascade.
        CoroutineScope(Dispatchers.Default).launch {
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
