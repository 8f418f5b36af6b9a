/*
 * Declares Room access to live_locations, keyed by trackerId and looked up by remoteId; rows carry
 * an expiry time that only the remoteId lookup checks.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation

@Dao
interface LiveLocationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLiveLocation(liveLocation : LiveLocation): Long

    @Query("SELECT * FROM live_locations")
    fun findAllLiveLocation(): List<LiveLocation>

    /**
     * Defaulting expTime to now keeps only unexpired rows: with expireTime 1000, a call at 999 or
     * 1000 matches, while a call at 1001 returns null.
     */
    @Query("SELECT * FROM live_locations where remoteId = :remoteId and expireTime >= :expTime")
    fun findLiveLocationByRemoteId(remoteId: String?, expTime:Long = System.currentTimeMillis()): LiveLocation?

    @Query("SELECT * FROM live_locations where remoteId = :remoteId")
    fun isLocationEnabled(remoteId: String?): List<LiveLocation>

    @Query("DELETE FROM live_locations WHERE remoteId = :remoteId")
    fun deleteByRemoteId(remoteId: String): Unit

    /**
     * Earliest-expiring rows come first.
     */
    @Query("SELECT * FROM live_locations ORDER BY expireTime ASC")
    fun findAll(): LiveData<List<LiveLocation>>

}
