/*
 * Gson model of a server reply: a success flag, a message read from the JSON key "msg", and an
 * optional user.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponseObject(
    @Expose
    val success: Boolean,

    @Expose
    @SerializedName("msg")
    val message: String,

    @Expose
    val user: User? = null


    )
