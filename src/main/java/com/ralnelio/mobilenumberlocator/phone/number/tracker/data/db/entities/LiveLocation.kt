/*
 * Room row linking a remoteId to a trackerId key, with expireTime compared against
 * System.currentTimeMillis().
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.io.Serializable

@Entity(tableName = "live_locations")
data class LiveLocation(
    var remoteId: String,
    var expireTime: Long,
    var type: String,
    @PrimaryKey
    var trackerId: Long

):Serializable
