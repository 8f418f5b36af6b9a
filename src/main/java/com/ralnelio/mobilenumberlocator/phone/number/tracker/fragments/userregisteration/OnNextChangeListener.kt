/*
 * Callback a registration step calls to switch its Next control on or off.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration

interface OnNextChangeListener {
    fun onNextChanged(isEnable:Boolean)
}
