/*
 * Pairs a string id with an Android Location; neither field is nullable.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import android.location.Location

data class UserLocation(
    val _id: String,
    val location: Location
)
