/*
 * Holds whether the adaptive banner is shown and its unit id; an untouched Builder gives isShow
 * false and a null adUnitId.
 */
package com.pridelio.admob

/**
 * Adaptive banner settings.
 */
class AdaptiveAd private constructor(val isShow: Boolean, val adUnitId: String?) {

    class Builder {
        private var isShow = false
        private var adUnitId: String? = null

        fun isShow(isShow: Boolean) = apply { this.isShow = isShow }

        fun setAdUnitId(adUnitId: String) = apply { this.adUnitId = adUnitId }

        fun build() = AdaptiveAd(isShow, adUnitId)
    }
}
