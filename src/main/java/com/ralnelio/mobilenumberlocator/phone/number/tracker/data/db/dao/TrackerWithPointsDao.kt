/*
 * Reads every tracker together with its related rows as an observable list of TrackingWithPoints.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.TrackingWithPoints

@Dao
interface TrackerWithPointsDao {
    /**
     * Keeps the tracker query and any relation lookups Room runs for TrackingWithPoints in one
     * transaction.
     */
    @Transaction
    @Query("SELECT * FROM location_tracker")
    fun trackerWithPoints(): LiveData<List<TrackingWithPoints>>
}
