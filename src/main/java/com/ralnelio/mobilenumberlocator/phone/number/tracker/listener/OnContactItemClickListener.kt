package com.ralnelio.mobilenumberlocator.phone.number.tracker.listener

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User

/** Clicks on a contact row, on its invite tag (not yet a user) and on its add tag (a user). */
interface OnContactItemClickListener<T> {
    fun onItemClick(t: T, position: Int)
    fun onInviteItemClick(t: T, position: Int)
    fun onAddItemClick(user: User, position: Int)
}
