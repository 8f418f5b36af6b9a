/*
 * Holds whether native ads are shown and their unit id; KNativeAd.load() loads nothing when isShow
 * is false or adUnitId is null.
 */
package com.pridelio.admob

/**
 * Native ad settings, read by KNativeAd.
 */
class NativeAd private constructor(val isShow: Boolean, val adUnitId: String?) {

    class Builder {
        private var isShow = false
        private var adUnitId: String? = null

        fun isShow(isShow: Boolean) = apply { this.isShow = isShow }

        fun setAdUnitId(adUnitId: String) = apply { this.adUnitId = adUnitId }

        fun build() = NativeAd(isShow, adUnitId)
    }
}
