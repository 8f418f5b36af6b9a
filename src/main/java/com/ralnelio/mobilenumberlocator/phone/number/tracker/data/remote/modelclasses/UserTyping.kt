package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

/**
 * Data class typing indicator
 */
data class UserTyping(
    val roomId:String,
    val user: User,
    val isTyping:Boolean
)
