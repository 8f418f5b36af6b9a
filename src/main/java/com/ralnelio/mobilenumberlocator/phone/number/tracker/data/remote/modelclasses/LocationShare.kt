/*
 * Carries one user's latitude, longitude and tracker id; Gson maps roomId to and from the
 * socket_id JSON key.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LocationShare(@SerializedName("socket_id") val roomId: String, val lat: Double, val lng: Double, val user: User, val trackerId: Long) : Serializable
