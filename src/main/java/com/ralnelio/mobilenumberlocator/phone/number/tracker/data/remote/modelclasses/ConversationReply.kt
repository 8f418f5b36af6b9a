/*
 * Serializable reply tying a sender and its parent conversation to reply text and a time, with
 * JSON keys cr_id, sender, conversation and is_deliverd.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ConversationReply (
    @Expose
    @SerializedName("cr_id")
    var replyId: Long,
    @Expose
    var reply: String,
    @Expose
    @SerializedName("sender")
    var sender: User,
    @Expose
    var time: Long,
    @Expose
    @SerializedName("conversation")
    var conversation: Conversation,
    @SerializedName("is_deliverd")
    var isDeliverd: Int = 0
): Serializable
