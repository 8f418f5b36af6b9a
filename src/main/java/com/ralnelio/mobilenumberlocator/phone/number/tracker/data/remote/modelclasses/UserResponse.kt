package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Data class retrieve list of users
 */
data class UserResponse (

    @SerializedName("users")
    @Expose
    var users: List<User>


)
