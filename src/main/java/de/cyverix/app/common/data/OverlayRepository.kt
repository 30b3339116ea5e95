package de.cyverix.app.common.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** A singleton to access the given [overlayDao]. */
public class OverlayRepository private constructor(
    private val overlayDao: OverlayDao,
) {
    public fun getOverlays(idCategory: String): Flow<List<OverlayData>> {
        return overlayDao.findByIdCategory(idCategory)
    }

    /** Stores [overlayData]; its category must be stored first */
    public suspend fun insert(overlayData: OverlayData): Unit = overlayDao.insert(overlayData)

    /**
     * Returns the Job so callers can join it before writing new overlays; otherwise the delete may
     * run after them.
     */
    public fun deleteAll(): Job {
        return CoroutineScope(Dispatchers.Default).launch {
            overlayDao.deleteAll()
        }
    }

    public companion object {
        @Volatile
        private var instance: OverlayRepository? = null

        /**
         * Creates a fresh instance or returns the existing instance of
         * the given [overlayDao].
         */
        public fun getInstance(overlayDao: OverlayDao): OverlayRepository {
            // Double-checked locking: the second read inside synchronized stops two threads from
            // each creating an instance. Later dao arguments are ignored.
            instance?.let { return it }
            synchronized(this) {
                var i = instance
                if (i == null) {
                    i = OverlayRepository(overlayDao)
                    instance = i
                }
                return i
            }
        }
    }
}
