/*
 * Maps the completion of the conversation list request into KResult values on the LiveData that
 * ConversationRepository creates: Success with the list, a server error parsed by ErrorUtils, or a
 * network or conversion failure.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.syvidor.k4retrofit.k4retro.imp.KResult
import com.syvidor.k4retrofit.k4retro.utils.ErrorUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class ConversationCallback constructor(private val result: MutableLiveData<KResult<List<Conversation>>>) :
    Callback<List<Conversation>> {

    override fun onFailure(call: Call<List<Conversation>>, t: Throwable) {
        result.value = when (t) {
            is IOException -> KResult.Failure.NetworkError(call, t.message)
            else -> KResult.Failure.ConversionError(call, t.message)
        }
        // Setting a value after the failure means an observer that is inactive at that moment
        // later sees only Loading(false); setValue also requires the main thread.
        result.value = KResult.Loading(false)
    }

    override fun onResponse(call: Call<List<Conversation>>, response: Response<List<Conversation>>) {
        if (response.isSuccessful) {
            result.value = KResult.Success(call, response, response.body()!!)
        } else {
            val error = ErrorUtils.parseError(response)
            result.value = KResult.Failure.Error(call, error)
        }
        result.value = KResult.Loading(false)
    }
}
