/*
 * Generic click callback carrying the clicked item and its position.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.listener

interface OnItemClickListener<T> {
    fun onItemClick(t: T, position: Int)
}
