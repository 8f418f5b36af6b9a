/*
 * Serializable response wrapping a single success flag.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

data class EmailResponse(
    val success: Boolean
):Serializable
