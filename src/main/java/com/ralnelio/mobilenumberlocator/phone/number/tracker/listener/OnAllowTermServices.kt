/*
 * A single callback that hands its implementer one yes-or-no answer.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.listener

interface OnAllowTermServices {
    fun onTermServiceAllow(allow: Boolean)
}
