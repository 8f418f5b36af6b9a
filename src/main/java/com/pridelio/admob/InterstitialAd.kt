package com.pridelio.admob

import android.content.Context

/**
 * Interstitial settings: the context the ad is built with and its ad unit id.
 */
class InterstitialAd private constructor(val isShow: Boolean, val instance: Context?, val adUnitId: String?) {

    class Builder {
        private var isShow = false
        private var instance: Context? = null
        private var adUnitId: String? = null

        fun isShow(isShow: Boolean) = apply { this.isShow = isShow }

        fun with(instance: Context) = apply { this.instance = instance }

        fun setAdUnitId(adUnitId: String) = apply { this.adUnitId = adUnitId }

        fun build() = InterstitialAd(isShow, instance, adUnitId)
    }
}
