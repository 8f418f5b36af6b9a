/*
 * Exposes the recorded tracks, each with its points, from LocationHistoryRepository for a history
 * screen.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.TrackingWithPoints
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.LocationHistoryRepository

class LocationHistoryViewModel(private val locationHistoryRepository: LocationHistoryRepository) : ViewModel() {

    /**
     * Read once at construction, so the screen observes the repository's own LiveData object and
     * gets its updates.
     */
    val tracksHistory: LiveData<List<TrackingWithPoints>> = locationHistoryRepository.tracksHistory

}
