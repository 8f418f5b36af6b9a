/*
 * Serializable holder of one mutable loaded flag, false by default.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

data class Ads(
    var isLoaded:Boolean = false
)
    :Serializable
