/*
 * Declares Room access to location_points, read either for one trackerId in time order or all
 * together newest first.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LocationPoint

@Dao
interface LocationPointsDao {

    /**
     * An insert whose primary key already exists replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLocationPoint(locationPoint: LocationPoint): Unit

    @Query("SELECT * FROM location_points WHERE trackerId = :trackerId ORDER BY time ASC")
    fun findLocationPointsByTrackerId(trackerId: Long): LiveData<List<LocationPoint>>

    @Query("SELECT * FROM location_points ORDER BY time DESC")
    fun findAll(): LiveData<List<LocationPoint>>
}
