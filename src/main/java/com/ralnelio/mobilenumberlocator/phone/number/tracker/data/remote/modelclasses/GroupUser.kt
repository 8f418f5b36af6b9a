package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

/**
 * Unlike GroupReply, this is not Serializable, so it cannot travel where Serializable is required.
 */
data class GroupUser(val groupId: String, val title: String, val removedBy: User, val user: User)
