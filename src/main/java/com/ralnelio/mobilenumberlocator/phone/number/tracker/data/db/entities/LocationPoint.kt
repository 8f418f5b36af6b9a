/*
 * Room row storing one lat/lng point, tagged with a trackerId.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
data class LocationPoint(
    var trackerId: Long,
    var lat: Double, var lng: Double
):Serializable{
    /**
     * Declared outside the constructor, so data-class equals and copy ignore it; leaving it at 0
     * lets Room generate the id.
     */
    @PrimaryKey(autoGenerate = true) var id: Long = 0
}
