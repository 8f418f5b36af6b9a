/*
 * Bridges map screens to two back ends: the socket service and the database DAOs reached through
 * dataManager. Outgoing socket actions are made by assigning a value to a socketService property.
 * Incoming events are exposed as the socket's own MutableLiveData fields. Database writes and
 * lookups mostly run in Anko's doAsync, with callbacks delivered through uiThread. History,
 * tracker and last-location queries return the DAOs' LiveData directly. Each LocationShare built
 * here carries the LiveLocation's remoteId as its room and its trackerId, and insertTracker uses
 * that trackerId to group stored points under one Tracker.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LocationPoint
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Tracker
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.TrackingWithPoints
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp

import java.util.concurrent.Future

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MapRepository(private val dataManager: DataManager) {

    /**
     * SocketApi(storageService) hands back the one SocketApi every repository shares.
     */
    private val socketService = SocketApi(dataManager.storageService)
    /**
     * Public and mutable, so callers post device locations here; onLocationChanged gives observers
     * a read-only view of the same object.
     */
    val mOnLocationChanged: MutableLiveData<Location> = MutableLiveData()
    val onLocationChanged: LiveData<Location>
        get() = mOnLocationChanged
    /**
     * These fields hold the socket service's own LiveData objects rather than new ones, so a value
     * the socket posts reaches every observer of this repository.
     */
    val onFriendDetail: MutableLiveData<User> = socketService.onFriendDetail
    val onLocationUpdate: MutableLiveData<LocationShare> = socketService.onLocationUpdate
    val onStopLocationUpdate: MutableLiveData<LocationShare> = socketService.onStopLocationUpdate
    // Taken on first use, not at process start: a user who logs in later gets the socket only then.
    val onGroupLocationUpdates: MutableLiveData<LocationShare> by lazy { socketService.onGroupLocationUpdates }
    val onGroupStopLocationUpdates: MutableLiveData<LocationShare> = socketService.onStopGroupLocationUpdate
    /**
     * Unlike the fields above, this one belongs to the repository alone; no code in this class
     * posts to it.
     */
    val onLiveLocationEnded: MutableLiveData<LiveLocation> = MutableLiveData()


    fun getFriendDetail(conversation: Conversation) {
        // Only the friend's _id and socketId are copied into the request; assigning the property
        // is the whole call.
        socketService.getFriendDetail = User(_id = conversation.friend._id, socketId = conversation.friend.socketId)
    }


    fun postLocationUpdate(liveLocation: LiveLocation, location: Location) {
        // The room is liveLocation.remoteId and the sender is the stored user; e.g. a LiveLocation
        // with remoteId "r1" and trackerId 5 at 31.5, 74.3 gives a share with roomId "r1",
        // trackerId 5, lat 31.5, lng 74.3.
        socketService.postLocationUpdate = LocationShare(
            roomId = liveLocation.remoteId,
            user = dataManager.storageService.user,
            lat = location.latitude,
            lng = location.longitude,
            trackerId = liveLocation.trackerId
        )
    }

    fun postGroupLocationUpdates(liveLocation: LiveLocation, location: Location) {
        // Builds the same LocationShare as postLocationUpdate; only the socket property it is
        // assigned to differs.
        socketService.postGroupLocationUpdate = LocationShare(
            roomId = liveLocation.remoteId,
            user = dataManager.storageService.user,
            lat = location.latitude,
            lng = location.longitude,
            trackerId = liveLocation.trackerId
        )
    }


    fun stopPostLocationUpdate(liveLocation: LiveLocation, location: Location) {
        // A stop still carries the current coordinates, so the last position goes out together
        // with the stop.
        socketService.postStopLocationUpdate = LocationShare(
            roomId = liveLocation.remoteId,
            user = dataManager.storageService.user,
            lat = location.latitude,
            lng = location.longitude,
            trackerId = liveLocation.trackerId
        )
    }

    fun insertLiveLocation(liveLocation: LiveLocation) {
        // The insert runs off the UI thread; the returned row id is only logged, so the caller
        // learns nothing of the outcome.
        doAsync {
            val rowId =
                dataManager.databaseService.liveLocationDao().insertLiveLocation(liveLocation)
            uiThread {
                log(MobileNumberTrackerApp.instance, rowId.toString())
            }
        }
    }

    fun joinRoom(conversation: Conversation) {
        // The whole Conversation is handed to the socket service.
        socketService.joinRoom = conversation
    }


    /**
     * The query runs off the UI thread. If callback is null the lookup still runs and its result
     * is dropped.
     */
    fun findLiveLocationByRemoteId(remoteId: String?, callback: ((LiveLocation?) -> Unit)?) {
        doAsync {
            val location =
                dataManager.databaseService.liveLocationDao().findLiveLocationByRemoteId(remoteId)
            uiThread {
                callback?.invoke(location)
            }
        }
    }

    fun isLocationEnable(remoteId: String?, callback: ((Boolean) -> Unit)?) {
        doAsync {
            val locations =
                dataManager.databaseService.liveLocationDao().isLocationEnabled(remoteId)
            uiThread {
                // The DAO result is filtered again in memory, and a row counts only if its
                // remoteId equals the argument; e.g. for "b", rows "a" and "b" give true, and an
                // empty list gives false.
                val match = locations.find {
                    it.remoteId == remoteId
                }
                callback?.invoke(match != null)
            }
        }
    }


    fun deleteByRemoteId(remoteId: String, callback: (() -> Unit)?): Future<Unit> {
        // Returns the Future from doAsync so a caller can wait for or cancel the delete; the
        // callback runs on the UI thread only after the delete has run.
        return doAsync {
            dataManager.databaseService.liveLocationDao().deleteByRemoteId(remoteId)
            uiThread {
                callback?.invoke()
            }
        }
    }

    fun insertTracker(locationShare: LocationShare) {
        doAsync {
            val trackers =
                dataManager.databaseService.trackerDao().findByTrackerId(locationShare.trackerId)
            // A Tracker row is created only the first time a trackerId is seen; e.g. three shares
            // with trackerId 7 give one Tracker and three LocationPoints.
            if (trackers.isEmpty()) {
                dataManager.databaseService.trackerDao().insertTracker(
                    Tracker(
                        id = locationShare.trackerId,
                        conversationId = locationShare.roomId,
                        user = locationShare.user
                    )
                )
            }
            // The point is stored on every call, whether or not the tracker was new.
            dataManager.databaseService.locationPointsDao().insertLocationPoint(
                LocationPoint(
                    trackerId = locationShare.trackerId,
                    lat = locationShare.lat,
                    lng = locationShare.lng
                )
            )
        }

    }


    fun history(): LiveData<List<TrackingWithPoints>> {
        // No background work happens here; the DAO's LiveData is passed through unchanged.
        return dataManager.databaseService.trackerWithPointsDao().trackerWithPoints()
    }

    fun findAll(): List<LiveLocation> {
        // Unlike the other lookups, this one runs on the calling thread and returns the list
        // directly.
        return dataManager.databaseService.liveLocationDao().findAllLiveLocation()
    }

    fun findTrackerHistoryByConversation(room: String): LiveData<List<Tracker>> {
        return dataManager.databaseService.trackerDao().findByConversation(room)
    }

    fun insertLocationPoints(trackerId: Long, lat: Double, lng: Double) {
        // Nothing tells the caller when the point is stored, and no Tracker row is checked or
        // created for trackerId.
        doAsync {
            dataManager.databaseService.locationPointsDao().insertLocationPoint(
                LocationPoint(
                    trackerId = trackerId,
                    lat = lat,
                    lng = lng
                )
            )
        }
    }

    fun joinGroup(group: Group) {
        // A group is joined through the socket property named joinCircle.
        socketService.joinCircle = group
    }

    fun saveLastLocation(lastLocation: LastLocation) {
        doAsync {
            // Saves in the background with no callback or result.
            dataManager.databaseService.lastLocationDao().save(lastLocation)
        }
    }

    fun findAllLastLocation(): LiveData<List<LastLocation>> {
        return dataManager.databaseService.lastLocationDao().findAll()
    }

    fun findLastLocationById(
        currentId: String?,
        block: (LastLocation?) -> Unit
    ) {
        // The query runs in the background, and block receives the result on the UI thread.
        doAsync {
            val location = dataManager.databaseService.lastLocationDao().findById(currentId)
            uiThread {
                block(location)
            }
        }
    }

    fun findAllLastLocationById(currentId: String?, block: (List<LastLocation>) -> Unit) {
        // block receives the whole list on the UI thread.
        doAsync {
            val list = dataManager.databaseService.lastLocationDao().findAllById(currentId)
            uiThread {
                block(list)
            }
        }
    }

    fun stopPostGroupLocationUpdate(liveLocation: LiveLocation, location: Location) {
        // Builds the same LocationShare as stopPostLocationUpdate, but assigns it to the group
        // stop property.
        socketService.postStopGroupLocationUpdate = LocationShare(
            roomId = liveLocation.remoteId,
            user = dataManager.storageService.user,
            lat = location.latitude,
            lng = location.longitude,
            trackerId = liveLocation.trackerId
        )
    }


}
