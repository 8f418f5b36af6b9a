package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User

import java.io.Serializable

@Entity(tableName = "contacts")
data class Contact(
    var contactId: Int,
    var fullname: String,
    var phone: String,
    var emails: List<String>,
    var photoPath: String,
    var phoneLabel: String
): Serializable {
    @PrimaryKey(autoGenerate = true)
    var _id = 0L
    var user: User?=null

    /**
     * Returns 0 when name and phone match ignoring case and the users are equal, otherwise 1; a
     * non-Contact argument throws ClassCastException.
     */
    fun compareTo(o: Any): Int {
        o as Contact
        return if(o.fullname.equals(fullname, true)
            && o.phone.equals(phone, true)
            && o.user == user) 0
        else 1
    }
}
