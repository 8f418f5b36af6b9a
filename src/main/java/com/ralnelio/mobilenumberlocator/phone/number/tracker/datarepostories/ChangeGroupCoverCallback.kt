/*
 * Turns the outcome of a Retrofit call for a Group into KResult values on the LiveData passed in
 * by GroupRepository.changeGroupCover, and every path ends by setting Loading(false).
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

class ChangeGroupCoverCallback(private val result: MutableLiveData<KResult<Group>>) : Callback<Group> {

    override fun onFailure(call: Call<Group>, t: Throwable) {
        // I/O exceptions become network errors; any other throwable becomes a conversion error.
        result.value = when (t) {
            is IOException -> KResult.Failure.NetworkError(call, t.message)
            else -> KResult.Failure.ConversionError(call, t.message)
        }
        result.value = KResult.Loading(false)
    }

    override fun onResponse(call: Call<Group>, response: Response<Group>) {
        if (response.isSuccessful) {
            // A 2xx response with a null body throws a NullPointerException at the non-null
            // assertion.
            result.value = KResult.Success(call, response, response.body()!!)
        } else {
            val error = ErrorUtils.parseError(response)
            result.value = KResult.Failure.Error(call, error)
        }
        result.value = KResult.Loading(false)
    }
}
