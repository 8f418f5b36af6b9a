// Stand-in for the Google Mobile Ads SDK's banner AdView (com.google.android.gms.ads): an empty,
// hidden view; loadAd reports the failure to the listener and nothing is shown.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    init {
        visibility = GONE
    }

    fun loadAd(adRequest: AdRequest) {
        adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {}
}
