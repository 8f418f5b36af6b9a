/*
 * Gives an id's online flag; lastSeen maps to last_seen and defaults to 0.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OnlineStatus(val _id: Long, val online: Boolean, @SerializedName("last_seen") val lastSeen: Long = 0) : Serializable
