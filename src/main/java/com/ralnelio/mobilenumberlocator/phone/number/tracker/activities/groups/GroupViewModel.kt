/*
 * Exposes group, map, chat and account operations to the group screens by forwarding each call to
 * one of four repositories and handing back the repositories' own LiveData streams, so observers
 * here see the same values the repositories post. Almost all members are one-line delegations. The
 * exceptions are hasLocationEnabled, which turns a nullable live-location lookup into a flag, and
 * joinGroup(String), which adds the signed-in user's id to the request.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.JoinGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LeaveGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserTyping
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ChatRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.GroupRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository

/**
 * The repositories come in through the constructor; JoinNewUserActivity gets this class from
 * Koin's viewModel delegate, so Koin builds it and supplies them.
 */
class GroupViewModel(
    private val mapRepository: MapRepository,
    private val groupRepository: GroupRepository,
    private val accountRepository: AccountRepository,
    private val chatRepository : ChatRepository
) : ViewModel() {


    fun groups()=groupRepository.findGroupsByUserId()

    fun leaveGroup(leaveGroup: LeaveGroup)=groupRepository.leaveGroup(leaveGroup)


    /**
     * These properties are the repository instances themselves, not copies, so a value posted in a
     * repository reaches every observer attached here.
     */
    val onAddGroupUsers: LiveData<Group> = groupRepository.onAddGroupUsers


    val onLeaveGroup : MutableLiveData<LeaveGroup> = groupRepository.onLeaveGroup

    private val mShowLoader = MutableLiveData<Boolean>()
    val showloader: LiveData<Boolean> get() = mShowLoader

    private val mIsSuccess = MutableLiveData<Boolean>()
    val isSuccess: LiveData<Boolean> get() = mIsSuccess


    val onLiveLocationEnded  = mapRepository.onLiveLocationEnded

    val onOnlineStatus = chatRepository.onOnlineStatus

    /**
     * Goes to MapRepository, while the String overload below goes to GroupRepository; which one
     * runs depends only on the argument type.
     */
    fun joinGroup(group: Group) {
        mapRepository.joinGroup(group)
    }


    val onLocationChanged: LiveData<Location> = mapRepository.onLocationChanged

    // Reports whether a live location is stored for the given group
    fun hasLocationEnabled(groupId : String, function: ((Boolean) -> Unit)?) {
        // A stored LiveLocation gives true and null gives false; if the callback is null, the
        // result is dropped.
        findLiveLocationByRemoteId(groupId) {
            if(it!=null){
                function?.invoke(true)
            }else{
                function?.invoke(false)
            }
        }

    }


    val onGroupLocationUpdate : MutableLiveData<LocationShare> = mapRepository.onGroupLocationUpdates

    val onStopGroupLocationUpdates = mapRepository.onGroupStopLocationUpdates


    /**
     * Read from AccountRepository on every access rather than cached here.
     */
    val user: User
        get() = accountRepository.user

    val onUserTyping = chatRepository.onUserTyping


    fun insertLiveLocation(liveLocation: LiveLocation) {
        mapRepository.insertLiveLocation(liveLocation)
    }

    /**
     * The callback is passed through unchanged; whether it is called on the main thread depends on
     * MapRepository.
     */
    fun findLiveLocationByRemoteId(remoteId: String, function: ((LiveLocation?) -> Unit)?) {
        mapRepository.findLiveLocationByRemoteId(remoteId, function)
    }

    /**
     * Builds the request from the invite code and the current user's _id. The result is returned
     * as is, and JoinNewUserActivity observes it as KResult states.
     */
    fun joinGroup(groupId: String) = groupRepository.joinGroup(JoinGroup(groupId, accountRepository.user._id))


    fun editGroupTitle(group: Group)  = groupRepository.editGroupTitle(group)


    fun changeGroupCover(group : Group) = groupRepository.changeGroupCover(group)

    /**
     * Returns the repository's MutableLiveData directly, like the properties above.
     */
    fun getOnUserGroupJoined(): MutableLiveData<String> {
        return groupRepository.onUserGroupJoined
    }

    fun setUserTyping(typing : UserTyping){
        chatRepository.setUserTyping(typing)
    }

    val onGroupReply: LiveData<GroupReply> = chatRepository.onGroupReply

    fun sendGroupReply(groupReply: GroupReply) = chatRepository.sendGroupReply(groupReply)


    fun getGroupChat(group: Group) = chatRepository.getGroupChat(group)

    val onUserRemovedFromGroup: LiveData<GroupUser> = groupRepository.onUserRemovedFromGroup

    fun removeUserFromGroup(groupUser : GroupUser){
        groupRepository.removeUserFromGroup(groupUser)
    }

    val onDeleteGroup: MutableLiveData<Group> = groupRepository.onDeleteGroup

    fun deleteGroup(group : Group) = groupRepository.deleteGroup(group)
}
