/*
 * Declares Room access to location_tracker rows. Inserts return the new row id, and reads filter
 * by trackerId or userId or list everything newest first.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Tracker

@Dao
interface TrackerDao {
    /**
     * With REPLACE, inserting an existing key deletes and re-inserts the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTracker(tracker: Tracker): Long

    @Query("SELECT * FROM location_tracker WHERE trackerId = :trackerId")
    fun findByTrackerId(trackerId: Long): List<Tracker>

    @Query("SELECT * FROM location_tracker WHERE userId = :id ORDER BY trackerId ASC")
    fun findByConversation(id: String): LiveData<List<Tracker>>

    @Query("SELECT * FROM location_tracker ORDER BY time DESC")
    fun findAll(): LiveData<List<Tracker>>
}
