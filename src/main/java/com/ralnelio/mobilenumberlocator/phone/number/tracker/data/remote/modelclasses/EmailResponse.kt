package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

/**
 * Single field, read from and written to the JSON key success.
 */
data class EmailResponse(
    val success: Boolean
):Serializable
