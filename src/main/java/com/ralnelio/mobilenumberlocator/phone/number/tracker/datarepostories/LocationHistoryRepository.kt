/*
 * Exposes the stored tracks with their points as LiveData read from TrackerWithPointsDao; there is
 * no network path.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.LiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.TrackerWithPointsDao
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.TrackingWithPoints

class LocationHistoryRepository constructor(private val trackingWithPointsDao: TrackerWithPointsDao) {
    /**
     * Obtained once at construction and reused by every reader.
     */
    val tracksHistory: LiveData<List<TrackingWithPoints>> = trackingWithPointsDao.trackerWithPoints()
}
