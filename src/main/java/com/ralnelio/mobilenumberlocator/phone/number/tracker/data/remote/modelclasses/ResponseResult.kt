package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

/**
 * body and obj are untyped, so callers must cast them; obj is optional and defaults to null.
 */
data class ResponseResult(
    val responseType: ResponseType,
    val body: Any?,
    val obj: Any? = null
)
