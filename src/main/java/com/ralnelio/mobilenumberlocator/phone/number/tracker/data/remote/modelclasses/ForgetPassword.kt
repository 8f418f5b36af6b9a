package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

/**
 * Carries only the email; the property name is the serialized key.
 */
data class ForgetPassword(
    val email:String
):Serializable
