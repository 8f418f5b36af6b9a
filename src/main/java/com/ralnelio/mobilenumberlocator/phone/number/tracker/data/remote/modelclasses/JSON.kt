package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

/**
 * Holds raw JSON text as one string; nothing here parses or validates it.
 */
data class JSON(val json: String)
