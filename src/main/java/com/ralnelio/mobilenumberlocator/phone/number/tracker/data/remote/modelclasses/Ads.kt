package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

/**
 * Starts false; as the only constructor field, it alone decides equals and hashCode.
 */
data class Ads(
    var isLoaded:Boolean = false
)
    :Serializable
