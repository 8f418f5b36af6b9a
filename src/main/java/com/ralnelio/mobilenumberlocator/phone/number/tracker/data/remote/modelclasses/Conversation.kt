/*
 * Gson-mapped conversation record whose JSON keys c_id, lastmessage and sender_id differ from the
 * property names.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Conversation(
    @SerializedName("c_id")
    val conversationId: Long,
    val room: String,
    @SerializedName("lastmessage")
    var lastMessage: String, @SerializedName("sender_id")
    var senderId: Long,
    var friend: User, var time: Long = 0L
) : Serializable {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var isLocationEnabled = false
}
