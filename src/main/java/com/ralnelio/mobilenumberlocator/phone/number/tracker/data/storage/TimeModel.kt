package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage

/**
 * Data class Time Model
 */
data class TimeModel(
    val title: String,
    val time: Long
)
