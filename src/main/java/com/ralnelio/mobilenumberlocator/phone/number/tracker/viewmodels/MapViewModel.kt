/*
 * Exposes map, location-sharing and online-status data to the UI by handing out the repositories'
 * own LiveData objects, so whatever MapRepository or ChatRepository posts reaches observers
 * without any copying here. Methods are thin forwards to MapRepository, and lookups answer through
 * callbacks or LiveData rather than return values. The two boolean checks wrap
 * findLiveLocationByRemoteId and reduce its result to whether a LiveLocation exists.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Tracker
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ChatRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository

class MapViewModel(
    private val mapRepository: MapRepository,
    private val accountRepository: AccountRepository,
    private val chatRepository: ChatRepository
) : ViewModel() {
    /**
     * Each of these properties is read from its repository once, when the view model is built, and
     * then refers to that same object, so the repository and its observers share the values.
     */
    val onGroupLocationUpdate: MutableLiveData<LocationShare> = mapRepository.onGroupLocationUpdates
    val onStopGroupLocationUpdates: MutableLiveData<LocationShare> = mapRepository.onGroupStopLocationUpdates
    val onFriendDetail: MutableLiveData<User> = mapRepository.onFriendDetail
    val onLocationUpdate: MutableLiveData<LocationShare> = mapRepository.onLocationUpdate
    /**
     * The only LiveData created here rather than taken from a repository.
     */
    val isLocationEnable = MutableLiveData<Boolean>()
    val onStopLocationUpdate: MutableLiveData<LocationShare> = mapRepository.onStopLocationUpdate
    /**
     * onlineStatus and onOnlineStatus hold the same chatRepository.onOnlineStatus instance, so
     * observing either gives identical updates.
     */
    val onlineStatus: MutableLiveData<OnlineStatus> = chatRepository.onOnlineStatus
    val onLiveLocationEnded: MutableLiveData<LiveLocation> = mapRepository.onLiveLocationEnded
    val onOnlineStatus: MutableLiveData<OnlineStatus> = chatRepository.onOnlineStatus
    /**
     * Captured once at construction, so it holds whatever accountRepository.user returned at that
     * moment.
     */
    val user: User = accountRepository.user
    val onLocationChanged: LiveData<Location> = mapRepository.onLocationChanged

    fun getFriendDetail(conversation: Conversation) {
        mapRepository.getFriendDetail(conversation)
    }

    fun findLiveLocationByRemoteId(
        remoteId: String?,
        callback: ((liveLocation: LiveLocation?) -> Unit)?
    ) = mapRepository.findLiveLocationByRemoteId(remoteId, callback)

    /**
     * Maps the lookup to a boolean: a found LiveLocation gives true and null gives false. With a
     * null callback the lookup still runs, but nothing is reported.
     */
    fun hasLocationShareEnable(remoteId:String, callback: ((Boolean) -> Unit)?) = findLiveLocationByRemoteId(remoteId) {
        if (it != null) {
            callback?.invoke(true)
        } else {
            callback?.invoke(false)
        }
    }

    fun insertLiveLocation(liveLocation: LiveLocation) =
        mapRepository.insertLiveLocation(liveLocation)

    /**
     * Shares its name with the isLocationEnable property but never touches it; the answer comes
     * from MapRepository through the callback.
     */
    fun isLocationEnable(remoteId: String?, callback: ((Boolean) -> Unit)?) =
        mapRepository.isLocationEnable(remoteId, callback)

    fun saveLastLocation(lastLocation: LastLocation) = mapRepository.saveLastLocation(lastLocation)

    fun findAllLastLocation(): LiveData<List<LastLocation>> = mapRepository.findAllLastLocation()

    fun findLastLocationById(currentId: String?, function: (LastLocation?) -> Unit) =
        mapRepository.findLastLocationById(currentId, function)

    fun findAllLastLocationById(currentId: String?, function: (List<LastLocation>) -> Unit) =
        mapRepository.findAllLastLocationById(currentId, function)

    /**
     * The room string is passed to findTrackerHistoryByConversation, so the result is the
     * repository's tracker history for that conversation.
     */
    fun findTrackerByConversation(room: String): LiveData<List<Tracker>> = mapRepository.findTrackerHistoryByConversation(room)

    fun insertTracker(locationShare: LocationShare) = mapRepository.insertTracker(locationShare)

    fun joinConversation(conversation: Conversation) {
        mapRepository.joinRoom(conversation)
    }

    /**
     * Same mapping as hasLocationShareEnable, but it accepts a null id, which is passed on to the
     * repository lookup unchanged.
     */
    fun hasLocationEnabled(groupId: String?, callback: ((Boolean) -> Unit)?) =
        findLiveLocationByRemoteId(groupId) {
            if (it != null) {
                callback?.invoke(true)
            } else {
                callback?.invoke(false)
            }
        }

}
