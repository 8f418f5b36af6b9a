package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

/**
 * The property names are the serialized keys. The password, set only when the new one is mailed,
 * travels in the body, never in a URL.
 */
data class ForgetPassword(
    val email:String,
    val password:String? = null
):Serializable
