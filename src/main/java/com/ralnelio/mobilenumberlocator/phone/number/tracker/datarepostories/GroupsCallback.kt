/*
 * Delivers the result of the request for the user's groups to the LiveData from
 * GroupRepository.findGroupsByUserId: Success with the list, a parsed server error, or a network
 * or conversion failure.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.syvidor.k4retrofit.k4retro.imp.KResult
import com.syvidor.k4retrofit.k4retro.utils.ErrorUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class GroupsCallback(private val result: MutableLiveData<KResult<List<Group>>>) : Callback<List<Group>> {

    override fun onFailure(call: Call<List<Group>>, t: Throwable) {
        // IOException marks a network problem; any other throwable is reported as a conversion
        // error.
        result.value = when (t) {
            is IOException -> KResult.Failure.NetworkError(call, t.message)
            else -> KResult.Failure.ConversionError(call, t.message)
        }
        result.value = KResult.Loading(false)
    }

    override fun onResponse(
        call: Call<List<Group>>,
        response: Response<List<Group>>
    ) {
        if (response.isSuccessful) {
            result.value = KResult.Success(call, response, response.body()!!)
        } else {
            val error = ErrorUtils.parseError(response)
            result.value = KResult.Failure.Error(call, error)
        }
        // Set last on both branches, so it is the value a newly active observer receives.
        result.value = KResult.Loading(false)
    }
}
