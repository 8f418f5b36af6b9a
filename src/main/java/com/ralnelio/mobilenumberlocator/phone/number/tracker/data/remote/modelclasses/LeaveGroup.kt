/*
 * Pairs a full Group object with a full User object.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

data class LeaveGroup(val group: Group, val user: User)
