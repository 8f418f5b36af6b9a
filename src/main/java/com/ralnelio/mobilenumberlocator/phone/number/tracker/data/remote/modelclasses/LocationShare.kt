package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * JSON key socket_id fills roomId; lat and lng are taken unchecked.
 */
data class LocationShare(@SerializedName("socket_id") val roomId: String, val lat: Double, val lng: Double, val user: User, val trackerId: Long) : Serializable
