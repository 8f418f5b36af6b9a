package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.MutableLiveData

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserContact
import com.syvidor.k4retrofit.k4retro.imp.KResult
import com.syvidor.k4retrofit.k4retro.utils.ErrorUtils

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadAndInsertContactsCallback(private val result: MutableLiveData<KResult<UserContact>>) :
    Callback<UserContact> {

    override fun onFailure(call: Call<UserContact>, t: Throwable) {
        result.value =
            if (t is IOException) KResult.Failure.NetworkError(call, t.message) else KResult.Failure.ConversionError(
                call,
                t.message
            )
        result.value = KResult.Loading(false)
    }

    override fun onResponse(call: Call<UserContact>, response: Response<UserContact>) {
        if (response.isSuccessful)
            result.value = KResult.Success(call, response, response.body()!!)
        else {
            val error = ErrorUtils.parseError(response)
            result.value = KResult.Failure.Error(call, error)
        }
        result.value = KResult.Loading(false)
    }
}
