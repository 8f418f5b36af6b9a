package com.syvidor.k4retrofit.k4retro.imp

import com.syvidor.k4retrofit.k4retro.datas.APIError
import retrofit2.Call
import retrofit2.Response

/**
 * To manage network results easily
 */
sealed class KResult<T> {
    /**
     * Loading when the query is executed
     */
    data class Loading<T>(val isLoading: Boolean) : KResult<T>() {
        @JvmName("isLoadingCall") fun isLoading() = isLoading
    }

    /**
     * For a successful result
     */
    data class Success<T>(val call: Call<T>, val response: Response<T>, val data: T?) : KResult<T>() {
        @JvmName("getDataCall") fun getData() = data
    }

    /**
     * For a failed result
     */
    sealed class Failure<T> : KResult<T>() {

        /**
         * Server errors
         */
        data class Error<T>(val call: Call<T>, val apiError: APIError?) : Failure<T>()

        /**
         * Errors due to network connection problems
         */
        data class NetworkError<T>(val call: Call<T>, val error: String?) : Failure<T>()

        /**
         * Errors due to conversion problems
         */
        data class ConversionError<T>(val call: Call<T>, val error: String?) : Failure<T>()
    }
}
