/*
 * Declares Room access to the last_location table, with saves that overwrite by id and reads that
 * are either observable or blocking.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation

@Dao
interface LastLocationDao {
    /**
     * REPLACE overwrites an existing row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(lastLocation: LastLocation): Unit

    @Query("SELECT * FROM last_location")
    fun findAll(): LiveData<List<LastLocation>>

    /**
     * Runs synchronously and yields null when no row has this id.
     */
    @Query("SELECT * FROM last_location WHERE id = :currentId ")
    fun findById(currentId: String?): LastLocation?

    @Query("SELECT * FROM last_location WHERE id = :currentId ")
    fun findAllById(currentId: String?): List<LastLocation>
}
