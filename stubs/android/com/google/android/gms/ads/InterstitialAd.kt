// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads): no ad ever
// loads, loadAd reports the failure to the listener, and show() displays nothing.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoading = false
    val isLoaded = false

    fun loadAd(adRequest: AdRequest) {
        adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
    }

    fun show() {}
}
