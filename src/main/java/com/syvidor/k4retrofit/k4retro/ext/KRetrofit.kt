/*
 * Wraps a Retrofit Call so its outcome arrives as KResult states, either pushed into a
 * MutableLiveData, passed to a callback, or computed by a blocking call. Both enqueue-based
 * variants emit Loading(true), then exactly one Success or Failure, then Loading(false). An
 * IOException maps to NetworkError, any other throwable to ConversionError, and a non-2xx response
 * to Error built by ErrorUtils.parseError.
 */
package com.syvidor.k4retrofit.k4retro.ext

import androidx.lifecycle.MutableLiveData
import com.syvidor.k4retrofit.k4retro.KRetrofitApi
import com.syvidor.k4retrofit.k4retro.imp.KResult
import com.syvidor.k4retrofit.k4retro.utils.ErrorUtils
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * To execute a request asynchronously via enqueue() and return a MutableLiveData<KResult<T>>
 */
inline fun <reified T : Any> Call<T>.enqueue(): MutableLiveData<KResult<T>> {
    val result = MutableLiveData<KResult<T>>()
    // LiveData value is set synchronously here, so this function must be called on the main
    // thread.
    result.value = KResult.Loading(true)

    this.enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            result.value = if (t is IOException)
                KResult.Failure.NetworkError(call, t.message)
            else
                KResult.Failure.ConversionError(call, t.message)

            // Active observers receive the failure and then Loading(false) in turn; an observer
            // that becomes active later gets only this last value.
            result.value = KResult.Loading(false)
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                // The body can be null even on success, for example with an empty 2xx response,
                // which is why Success holds a nullable data.
                result.value = KResult.Success(call, response, response.body())
            } else {
                val apiError = ErrorUtils.parseError(response)
                result.value = KResult.Failure.Error(call, apiError)
            }
            result.value = KResult.Loading(false)
        }
    })
    return result
}

/**
 * To execute a request asynchronously via enqueue()
 */
inline fun <reified T : Any> Call<T>.process(noinline onResult: (KResult<T>) -> Unit) {
    onResult(KResult.Loading(true))

    this.enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            onResult(
                if (t is IOException)
                    KResult.Failure.NetworkError(call, t.message)
                else
                    KResult.Failure.ConversionError(call, t.message)
            )
            onResult(KResult.Loading(false))
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                onResult(KResult.Success(call, response, response.body()))
            } else {
                val apiError = ErrorUtils.parseError(response)
                onResult(KResult.Failure.Error(call, apiError))
            }
            onResult(KResult.Loading(false))
        }
    })
}

/**
 * To execute the request synchronously via execute() (runs on the same thread that called the function)
 */
inline fun <reified T : Any> Call<T>.run(crossinline onResult: (KResult<T>) -> Unit) {
    // execute() blocks the calling thread, and this variant emits no Loading states.
    try {
        val response = this.execute()
        if (response.isSuccessful) {
            onResult(KResult.Success(this, response, response.body()))
        } else {
            val apiError = ErrorUtils.parseError(response)
            onResult(KResult.Failure.Error(this, apiError))
        }
    } catch (e: Exception) {
        onResult(
            if (e is IOException)
                KResult.Failure.NetworkError(this, e.message)
            else
                KResult.Failure.ConversionError(this, e.message)
        )
    }
}

/**
 * The reified T supplies the interface class to Retrofit's create().
 */
inline fun <reified T : Any> KRetrofitApi.create(): T = this.retrofit.create(T::class.java)
