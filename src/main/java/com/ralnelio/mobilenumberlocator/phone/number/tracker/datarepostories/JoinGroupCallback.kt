/*
 * Reports the join-group request on the LiveData from GroupRepository.joinGroup, carrying the
 * server's ResponseObject on success, and sets Loading(false) after every outcome.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.syvidor.k4retrofit.k4retro.imp.KResult
import com.syvidor.k4retrofit.k4retro.utils.ErrorUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class JoinGroupCallback(private val result: MutableLiveData<KResult<ResponseObject>>) : Callback<ResponseObject> {

    override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
        result.value = when (t) {
            is IOException -> KResult.Failure.NetworkError(call, t.message)
            else -> KResult.Failure.ConversionError(call, t.message)
        }
        // setValue needs the main thread, where these callbacks must arrive.
        result.value = KResult.Loading(false)
    }

    override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
        // Only 2xx codes count as success; others are parsed by ErrorUtils into a failure, and a
        // 2xx with a null body throws at the non-null assertion.
        if (response.isSuccessful) {
            result.value = KResult.Success(call, response, response.body()!!)
        } else {
            val error = ErrorUtils.parseError(response)
            result.value = KResult.Failure.Error(call, error)
        }
        result.value = KResult.Loading(false)
    }
}
