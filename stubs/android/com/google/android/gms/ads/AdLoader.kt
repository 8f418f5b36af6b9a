// Stand-in for the Google Mobile Ads SDK's native AdLoader (com.google.android.gms.ads): no native
// ad ever loads; loadAd reports the failure to the AdListener.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(private val adListener: AdListener?) {

    fun loadAd(adRequest: AdRequest) {
        adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
    }

    class Builder(context: Context, adUnitId: String) {
        private var adListener: AdListener? = null

        fun forUnifiedNativeAd(listener: (UnifiedNativeAd) -> Unit) = this
        fun withAdListener(adListener: AdListener) = apply { this.adListener = adListener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(adListener)
    }
}
