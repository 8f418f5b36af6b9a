package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

/**
 * Carries full Group and User objects rather than ids, unlike JoinGroup.
 */
data class LeaveGroup(val group: Group, val user: User)
