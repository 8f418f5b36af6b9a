/*
 * Lists the three outcomes a ResponseResult can carry: success, error or failure.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

enum class ResponseType {
    SUCCESS,
    ERROR,
    FAILED
}
