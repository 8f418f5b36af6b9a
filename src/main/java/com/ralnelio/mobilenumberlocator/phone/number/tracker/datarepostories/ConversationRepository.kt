/*
 * Starts the conversation list request for the stored user and returns LiveData that
 * ConversationCallback fills when the request ends.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.syvidor.k4retrofit.k4retro.imp.KResult

class ConversationRepository constructor(private val dataManager: DataManager) {

    fun findConversationByUserId(): MutableLiveData<KResult<List<Conversation>>> {
        val call = dataManager.apiService.conversationApi.findConversationByUserId(dataManager.storageService.getUser()._id)
        val result = MutableLiveData<KResult<List<Conversation>>>()
        // Set before enqueue so observers first see Loading(true); enqueue returns at once and the
        // request finishes asynchronously.
        result.value = KResult.Loading(true)
        call.enqueue(ConversationCallback(result))
        return result
    }
}
