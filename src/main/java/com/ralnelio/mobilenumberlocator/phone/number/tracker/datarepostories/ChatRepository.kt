package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserTyping
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi

class ChatRepository(private val dataManager: DataManager, private val accountRepository: AccountRepository) {

    private val socketService = SocketApi(dataManager.storageService)

    val onMessage = socketService.onMessage
    val onFriendDetail = socketService.onFriendDetail
    val onOnlineStatus = socketService.onOnlineStatus
    val onUserTyping = socketService.onUserTyping
    val onMessageSeen = socketService.onMessageSeen
    val onGroupReply: LiveData<GroupReply> = socketService.onGroupMessage

    fun getUser(): User {
        return dataManager.storageService.getUser()
    }

    fun joinConversation(conversation: Conversation) {
        socketService.joinConversationRoom = conversation
    }

    fun messageSeen(reply: ConversationReply) {
        socketService.messageSeen(reply)
    }

    fun sendMessage(conversationReply: ConversationReply): MutableLiveData<ConversationReply> {
        return socketService.sendMessage(conversationReply)
    }

    fun setUserTyping(typing: UserTyping) {
        socketService.userTyping = typing
    }

    fun getFriendDetail(user: User) {
        socketService.getFriendDetail = user
    }

    fun getConversationChat(): MutableLiveData<List<ConversationReply>> {
        return socketService.onChatConversation
    }

    fun joinGroup(group: Group) {
        socketService.joinCircle = group
    }

    fun sendGroupReply(groupReply: GroupReply): MutableLiveData<GroupReply> {
        return socketService.sendGroupMessage(groupReply)
    }

    fun getGroupChat(group: Group): LiveData<List<GroupReply>> {
        return socketService.getGroupChat(group)
    }

}
