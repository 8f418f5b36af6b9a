/*
 * Gives group screens one access point that mixes two channels: REST calls for listing, joining,
 * renaming and changing the cover, each creating fresh LiveData filled by its own callback, and a
 * SocketApi for leaving, deleting and removing members plus streams of live group events. Each
 * GroupRepository builds its socket client from the same storage service that supplies the current
 * user. Socket streams are exposed directly or through toSingleEvent.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.JoinGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LeaveGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.livedata.toSingleEvent
import com.syvidor.k4retrofit.k4retro.imp.KResult

class GroupRepository constructor(private val dataManager: DataManager) {

    /**
     * Every repository shares the one socket client, first built on the storage service the REST calls
     * use.
     */
    private val socketService: SocketApi = SocketApi(dataManager.storageService)
    /**
     * The setter pushes the group to the socket client before storing it, so both hold the same
     * group; reading returns the local field.
     */
    var groupUsers: Group? = null
        set(groupUsers) {
            socketService.groupUsers = groupUsers
            field = groupUsers
        }
    /**
     * Wrapped with toSingleEvent, unlike onLeaveGroup and onDeleteGroup, which expose the socket
     * streams as they are.
     */
    val onAddGroupUsers: LiveData<Group> = socketService.onAddGroupUsers.toSingleEvent()
    val onLeaveGroup = socketService.onLeaveGroup
    val onDeleteGroup = socketService.onDeleteGroup
    val onUserRemovedFromGroup: LiveData<GroupUser> = socketService.onUserRemovedFromGroup.toSingleEvent()
    /**
     * Re-read from storage on every access; findGroupsByUserId takes its _id.
     */
    val user: User
        get() = dataManager.storageService.getUser()

    val onUserGroupJoined: MutableLiveData<String>
        get() = socketService.onUserGroupJoined

    /**
     * Each call starts its own request with its own LiveData.
     */
    fun findGroupsByUserId(): MutableLiveData<KResult<List<Group>>> {
        val call = dataManager.apiService.groupApi.findGroupsByUserId(user._id)
        val result = MutableLiveData<KResult<List<Group>>>()
        result.value = KResult.Loading(true)
        call.enqueue(GroupsCallback(result))
        return result
    }

    /**
     * Goes through the socket, so the result is the socket client's LiveData with no KResult or
     * Loading state.
     */
    fun leaveGroup(leaveGroup: LeaveGroup): MutableLiveData<LeaveGroup> {
        return socketService.leaveGroup(leaveGroup)
    }

    fun joinGroup(joinGroup: JoinGroup): MutableLiveData<KResult<ResponseObject>> {
        val call = dataManager.apiService.groupApi.joinGroup(joinGroup)
        val result = MutableLiveData<KResult<ResponseObject>>()
        result.value = KResult.Loading(true)
        call.enqueue(JoinGroupCallback(result))
        return result
    }

    fun editGroupTitle(group: Group): MutableLiveData<KResult<Group>> {
        val call = dataManager.apiService.groupApi.editGroupTitle(group)
        val result = MutableLiveData<KResult<Group>>()
        result.value = KResult.Loading(true)
        call.enqueue(EditGroupTitleCallback(result))
        return result
    }

    fun changeGroupCover(group: Group): MutableLiveData<KResult<Group>> {
        val call = dataManager.apiService.groupApi.changeGroupCover(group)
        val result = MutableLiveData<KResult<Group>>()
        result.value = KResult.Loading(true)
        call.enqueue(ChangeGroupCoverCallback(result))
        return result
    }

    /**
     * Like leaveGroup, handled by the socket client.
     */
    fun deleteGroup(group: Group): MutableLiveData<Group> {
        return socketService.deleteGroup(group)
    }

    val onGroupUsers: MutableLiveData<List<User>>
        get() = socketService.onGroupUsers

    /**
     * Sends over the socket and returns nothing to the caller.
     */
    fun removeUserFromGroup(groupUser: GroupUser) {
        socketService.removeFromGroup(groupUser)
    }
}
