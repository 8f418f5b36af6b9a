/*
 * Pairs a group id string with a numeric user id.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

data class JoinGroup(val group_id: String, val user_id: Long)
