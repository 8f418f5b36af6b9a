/*
 * Callback contract through which a finished activity result reaches its requester.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

interface ResultListener {
    fun onResult(result: OnActivityFragmentResult.OnResult)
}
