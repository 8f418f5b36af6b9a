package com.pridelio.admob

/**
 * Adaptive banner settings; KAdaptiveBannerAd reads the ad unit id as adInitAdId.
 */
class AdaptiveAd private constructor(val isShow: Boolean, val adInitAdId: String?) {

    class Builder {
        private var isShow = false
        private var adInitAdId: String? = null

        fun isShow(isShow: Boolean) = apply { this.isShow = isShow }

        fun setAdUnitId(adUnitId: String) = apply { this.adInitAdId = adUnitId }

        fun build() = AdaptiveAd(isShow, adInitAdId)
    }
}
