/*
 * Gives the chat screen one ViewModel over ChatRepository. Its LiveData fields are the
 * repository's own objects, taken once at construction, so any value the repository posts reaches
 * observers here. Each method forwards a single call to the repository. For getFriendDetail it
 * first builds a User that carries only the friend's id and socket id.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserTyping
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ChatRepository

class ChatViewModel(private val chatRepository: ChatRepository) : ViewModel() {

    /**
     * These are the same instances the repository holds, not copies, so another ViewModel built on
     * the same repository sees the same updates.
     */
    val onMessage: MutableLiveData<ConversationReply> = chatRepository.onMessage
    val onFriendDetail: MutableLiveData<User> = chatRepository.onFriendDetail
    val onOnlineStatus: MutableLiveData<OnlineStatus> = chatRepository.onOnlineStatus
    val onUserTyping: MutableLiveData<UserTyping> = chatRepository.onUserTyping
    val onMessageSeen: MutableLiveData<ConversationReply> = chatRepository.onMessageSeen


    fun setUserTyping(typing: UserTyping) {
        chatRepository.setUserTyping(typing)
    }

    /**
     * A getter, so the repository is asked again on each read rather than once at construction.
     */
    val user: User get() = chatRepository.getUser()

    fun messageSeen(reply: ConversationReply) {
        chatRepository.messageSeen(reply)
    }

    fun joinConversation(conversation: Conversation) {
        chatRepository.joinConversation(conversation)
    }

    /**
     * Returns whatever LiveData the repository's getConversationChat gives; the conversation is
     * passed separately through joinConversation.
     */
    fun getConversationChats(): MutableLiveData<List<ConversationReply>> {
        return chatRepository.getConversationChat()
    }

    /**
     * The returned LiveData comes from the repository for this single send.
     */
    fun sendMessage(conversationReply: ConversationReply): MutableLiveData<ConversationReply> {
        return chatRepository.sendMessage(conversationReply)
    }

    /**
     * Only _id and socketId are copied from conversation.friend into the new User; every other
     * field is left to the User constructor's defaults.
     */
    fun getFriendDetail(conversation: Conversation) {
        chatRepository.getFriendDetail(
            User(
                _id = conversation.friend._id,
                socketId = conversation.friend.socketId
            )
        )
    }
}
