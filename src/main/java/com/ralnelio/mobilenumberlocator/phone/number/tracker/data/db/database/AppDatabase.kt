/*
 * Defines the app's single Room database file holding the five entity tables and hands out one DAO
 * per data area. Callers get the shared instance by calling AppDatabase(), which builds it lazily
 * on first use with double-checked locking over a volatile field. destroyInstance closes it so
 * that a later call builds it again. Construction uses the application object as context, so that
 * object must exist before the first call.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.ContactDAO
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LastLocationDao
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LiveLocationDao
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LocationPointsDao
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.TrackerDao
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.TrackerWithPointsDao
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LocationPoint
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Tracker
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp

@Database(
    entities = [
        LastLocation::class,
        Contact::class,
        Tracker::class,
        LocationPoint::class,
        LiveLocation::class
    ],
    version = 1, exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the implementations of these accessors; each returns a DAO bound to this
     * database instance.
     */
    abstract fun lastLocationDao(): LastLocationDao
    abstract fun contactDao(): ContactDAO
    abstract fun trackerDao(): TrackerDao
    abstract fun locationPointsDao(): LocationPointsDao
    abstract fun liveLocationDao(): LiveLocationDao
    abstract fun trackerWithPointsDao(): TrackerWithPointsDao

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Room applies this migration only when upgrading a database file from version 1 to
         * version 2; it creates the last_location table.
         */
        private val MIGRATE_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE \"last_location\" (\n" +
                        "                    \t\"id\"\tTEXT NOT NULL PRIMARY KEY,\n" +
                        "                    \t\"user\"\tTEXT NOT NULL,\n" +
                        "                    \t\"lat\"\tFLOAT NOT NULL,\n" +
                        "                    \t\"lng\"\tFLOAT NOT NULL,\n" +
                        "                    \t\"isGroup\"\tBOOLEAN NOT NULL\n" +
                        "                    );")
            }
        }

        /**
         * The first null check avoids locking once the database is built; the second, inside the
         * lock, stops two threads that both saw null from building two databases.
         */
        operator fun invoke(): AppDatabase = instance ?: synchronized(this) {
            instance ?: initialize().also { instance = it }
        }

        /**
         * No main-thread allowance is set, so the blocking DAO methods must be called off the main
         * thread.
         */
        private fun initialize() = Room.databaseBuilder(
                MobileNumberTrackerApp.instance, AppDatabase::class.java, "mobilenumberlocator"
            ).addMigrations(MIGRATE_1_2).build()

        /**
         * Closes the open database and drops the reference; the next invoke() builds a new one.
         */
        fun destroyInstance() = run { instance?.close(); instance = null }
    }

}
