/*
 * Wraps a Retrofit response's HTTP code and message in an APIError; an IOException yields a
 * default APIError.
 */
package com.syvidor.k4retrofit.k4retro.utils

import com.syvidor.k4retrofit.k4retro.datas.APIError
import java.io.IOException
import retrofit2.Response

object ErrorUtils {

    fun parseError(response: Response<*>): APIError {
        return try {
            APIError(response.code(),response.message())
        } catch (e: IOException) {
            APIError()
        }
    }
}
