/*
 * Holds state for the conversation list screen using two repositories. Conversations come from
 * ConversationRepository, while new messages come through the ChatRepository's shared onMessage
 * LiveData. A loading flag is kept privately and offered read-only.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ChatRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ConversationRepository
import com.syvidor.k4retrofit.k4retro.imp.KResult

class ConversationListViewModel(private val conversationRepository: ConversationRepository,private val chatRepository: ChatRepository) : ViewModel() {

    /**
     * Stays empty until a value is set, so observers get no callback before then.
     */
    private val mIsLoading = MutableLiveData<Boolean>()
    /**
     * The same object as ChatRepository.onMessage, so a message posted for the chat screen also
     * reaches this screen.
     */
    val onMessage: MutableLiveData<ConversationReply> = chatRepository.onMessage

    /**
     * Typed as LiveData so observers outside this class cannot set the flag.
     */
    val isLoading: LiveData<Boolean>
        get() = mIsLoading

    /**
     * Takes no user id; the repository chooses which user's conversations to fetch.
     */
    fun conversations(): MutableLiveData<KResult<List<Conversation>>> {
        return conversationRepository.findConversationByUserId()
    }


}
