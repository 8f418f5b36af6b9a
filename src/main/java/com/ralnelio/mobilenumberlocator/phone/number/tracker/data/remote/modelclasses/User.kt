package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import android.net.Uri

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class User(
    @Expose
    val _id: Long = 0,

    @Expose
    var firstname: String = "",

    @Expose
    var lastname: String = "",

    @Expose
    var email: String = "",

    @Expose
    var phone: String = "",

    @Expose
    @SerializedName("socket_id")
    var socketId: String = "",

    @SerializedName("last_seen")
    var lastSeen: Long = 0,

    var password: String = "",

    // Uri is not Serializable: transient keeps it out of Java serialization (and Gson's).
    @Expose(deserialize = false, serialize = false)
    @Transient
    var uri: Uri? = null,

    @Expose(deserialize = true, serialize = false)
    var image: String? = null

) : Serializable {
    // Not part of the constructor, so it is left out of equals, hashCode and copy
    @Expose
    var online: Int = 0
}
