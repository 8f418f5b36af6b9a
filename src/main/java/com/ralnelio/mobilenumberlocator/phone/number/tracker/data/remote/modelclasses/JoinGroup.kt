package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

/**
 * Refers to the group and user by id only, unlike LeaveGroup, which carries whole objects.
 */
data class JoinGroup(val group_id: String, val user_id: Long)
