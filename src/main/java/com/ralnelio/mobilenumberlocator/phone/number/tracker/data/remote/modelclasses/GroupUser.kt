/*
 * Pairs a group id and title with two users, removedBy and user.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

data class GroupUser(val groupId: String, val title: String, val removedBy: User, val user: User)
