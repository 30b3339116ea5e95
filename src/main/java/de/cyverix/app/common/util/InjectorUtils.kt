/*
 * Builds repositories from any Context. Each getter looks up the database, takes the DAO of its
 * own kind from it, and passes that to the repository's getInstance. FavoritesViewModel reaches
 * its favourites and split results this way.
 */
package de.cyverix.app.common.util

import android.content.Context
import de.cyverix.app.common.data.AppDatabase
import de.cyverix.app.common.data.FavoritesRepository
import de.cyverix.app.common.data.MeetingPrefsRepository
import de.cyverix.app.common.data.NotificationsRepository
import de.cyverix.app.common.data.OverlayCategoryRepository
import de.cyverix.app.common.data.OverlayRepository
import de.cyverix.app.common.data.PolylineRepository
import de.cyverix.app.common.data.PositionRepository
import de.cyverix.app.common.data.SplitResultRepository
import de.cyverix.app.common.data.TrackRepository

/** Hands out the repositories, each over the app's one database */
object InjectorUtils {

    /**
     * Every getter resolves the database again through getInstance with the given context. Whether
     * the same database or repository object comes back each time depends on those getInstance
     * methods.
     */
    private fun database(context: Context) = AppDatabase.getInstance(context)

    /**
     * Besides its DAO, this repository also receives the context.
     */
    fun getMeetingPrefsRepository(context: Context) =
        MeetingPrefsRepository.getInstance(database(context).meetingPrefsDao(), context)

    fun getFavoritesRepository(context: Context) = FavoritesRepository.getInstance(database(context).favoritesDao())

    fun getSplitResultRepository(context: Context) = SplitResultRepository.getInstance(database(context).splitResultDao())

    fun getTrackRepository(context: Context) = TrackRepository.getInstance(database(context).trackDao())

    fun getPolylineRepository(context: Context) = PolylineRepository.getInstance(database(context).polylineDao())

    fun getPositionRepository(context: Context) = PositionRepository.getInstance(database(context).positionDao())

    fun getOverlayCategoryRepository(context: Context) =
        OverlayCategoryRepository.getInstance(database(context).overlayCategoryDao())

    fun getOverlayRepository(context: Context) = OverlayRepository.getInstance(database(context).overlayDao())

    /**
     * Like the meeting prefs repository, this one gets the context as well as its DAO. It is the
     * only getter here with a declared return type.
     */
    fun getNotificationsRepository(context: Context): NotificationsRepository =
        NotificationsRepository.getInstance(database(context).notificationsDao(), context)
}
