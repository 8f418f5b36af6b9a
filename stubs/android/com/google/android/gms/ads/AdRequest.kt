// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms.ads): a request with
// nothing to send, since no ad server is reached.
package com.google.android.gms.ads

class AdRequest private constructor() {

    companion object {
        /** The SDK's "no fill" code, the one every load here reports. */
        const val ERROR_CODE_NO_FILL = 3
    }

    class Builder {
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}
