package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact

@Dao
interface ContactDAO {
    @Query("SELECT * FROM contacts")
    fun findAll(): LiveData<List<Contact>>

    /*
    * Returns a DataSource.Factory instead of a List
    * so the contacts can be loaded page by page
    * */
    @Query("SELECT * FROM contacts")
    fun loadAllContacts(): DataSource.Factory<Int, Contact>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item : Contact): Unit
}
