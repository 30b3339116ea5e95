/*
 * Declares the Room database with its ten entity tables and ten DAO accessors, and hands out a
 * single instance per process.
 */
package de.cyverix.app.common.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import de.cyverix.app.common.dom.PositionData
import de.cyverix.app.common.dom.SplitResultData

/** The app's one database */
@Database(
    entities = [MeetingPrefData::class, FavoriteData::class, SplitResultData::class, TrackData::class,
        OverlayCategoryData::class, OverlayData::class, PolylineData::class, PositionData::class,
        RaceInfoData::class, NotificationData::class],
    version = 1,
    exportSchema = false
)
/**
 * Dates, lists and maps in the entities are stored through these converters.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun meetingPrefsDao(): MeetingPrefsDao
    abstract fun favoritesDao(): FavoritesDao
    abstract fun splitResultDao(): SplitResultDao
    abstract fun trackDao(): TrackDao
    abstract fun overlayCategoryDao(): OverlayCategoryDao
    abstract fun overlayDao(): OverlayDao
    abstract fun polylineDao(): PolylineDao
    abstract fun positionDao(): PositionDao
    abstract fun raceInfoDao(): RaceInfoDao
    abstract fun notificationsDao(): NotificationsDao

    companion object {
        private const val DATABASE_NAME = "mika.db"

        /**
         * Volatile so that a thread sees an instance another thread has just built.
         */
        @Volatile private var instance: AppDatabase? = null

        /**
         * Checked once without the lock and again inside it, so two threads calling at once still
         * build only one database.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Using the application context keeps a passed-in activity from being held by the
                // singleton.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .build().also { instance = it }
            }
    }
}
