/*
 * Room row in last_location recording one user's or group's latest coordinates, keyed by a string
 * id, so a save with the same id overwrites it.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User

import java.io.Serializable

@Entity(tableName = "last_location")
data class LastLocation(
    @NonNull
    val user:User,
    val lat: Double,
    val lng: Double,
    val isGroup: Boolean,
    @PrimaryKey
    @NonNull
    val id: String,
    var markerType: String
) : Serializable
