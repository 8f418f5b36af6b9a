/*
 * Holds one reply posted to a group, with its sender and time; Gson reads replyId from the JSON
 * key gr_id and isDeliverd from is_deliverd.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * isDeliverd defaults to 0 when built in Kotlin without it.
 */
data class GroupReply(@SerializedName("gr_id") var replyId: Long,
                      val reply: String,
                      val time: Long,
                      val group: Group,
                      val sender: User,
                      @SerializedName("is_deliverd") var isDeliverd: Int = 0) : Serializable
