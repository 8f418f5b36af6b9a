/*
 * Wraps a single raw JSON string in a data class.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

data class JSON(val json: String)
