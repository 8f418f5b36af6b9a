/*
 * Pairs two users under an id read from c_id; only userOne and userTwo take part in equals and
 * hashCode.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ConversationFriend(
    @Expose
    @SerializedName("user_one")
    var userOne: User,
    @Expose
    @SerializedName("user_two")
    var userTwo: User
) : Serializable {
    @SerializedName("c_id")
    @Expose
    var _id: Long = 0
    var room: String

    var time: Long


    init {
        time = 0
        room = ""
    }
}
