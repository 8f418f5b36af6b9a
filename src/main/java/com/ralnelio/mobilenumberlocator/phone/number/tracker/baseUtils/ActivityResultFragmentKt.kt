package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

/**
 * File-private, so only code in this file can use it.
 */
private const val TAG = "ACTIVITY_RESULT_FRAGMENT"
