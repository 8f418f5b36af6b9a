/*
 * Room row keyed by a caller-supplied id, linking a conversationId to a User whose fields
 * @Embedded flattens into this table's columns.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User

import java.io.Serializable

@Entity
data class Tracker(@PrimaryKey var id: Long,
                   var conversationId: String, @Embedded var user: User):Serializable{
}
