/*
 * Room relation holder: the Tracker comes from the query row, and the LocationPoints are those
 * whose trackerId equals tracker.id; both stay uninitialized until Room fills them.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities

import androidx.room.Embedded
import androidx.room.Relation
import java.io.Serializable

class TrackingWithPoints:Serializable {
    @Embedded
    lateinit var  tracker: Tracker
    @Relation(parentColumn = "id", entityColumn = "trackerId")
    lateinit var locationPoints : List<LocationPoint>
}
