/*
 * Pairs a ResponseType outcome with an untyped body and an optional extra object.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

data class ResponseResult(
    val responseType: ResponseType,
    val body: Any?,
    val obj: Any? = null
)
