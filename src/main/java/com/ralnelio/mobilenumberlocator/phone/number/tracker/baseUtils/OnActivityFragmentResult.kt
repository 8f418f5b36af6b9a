package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.content.Intent

sealed class OnActivityFragmentResult {
    /** What ActivityResultFragment received, with the request that asked for it. */
    data class OnResult(
        val requestCode: Int,
        val resultCode: Int,
        val data: Intent?,
        val runtimeActivityResult: RuntimeActivityResult?
    ) : OnActivityFragmentResult()
}
