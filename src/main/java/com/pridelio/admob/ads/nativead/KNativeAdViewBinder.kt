/*
 * Carries the layout resource and view ids that KNativeAd.bindAdView uses to inflate and wire up a
 * native ad. The Builder starts every value at 0, and build() passes them on unchecked.
 */
package com.pridelio.admob.ads.nativead

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * The ad layout and the ids of the views a native ad is bound to. The view with unifiedAdViewId
 * is a UnifiedNativeAdView.
 */
class KNativeAdViewBinder private constructor(
    @LayoutRes val adView: Int,
    @IdRes val unifiedAdViewId: Int,
    @IdRes val headLineTextId: Int,
    @IdRes val descriptionTextId: Int,
    @IdRes val adImageId: Int,
    @IdRes val adMediaId: Int,
    @IdRes val callToActionViewId: Int
) {

    class Builder {
        /**
         * Zero marks a value that was never set; nothing in the Builder or in build() rejects it.
         */
        private var adView = 0
        private var unifiedAdViewId = 0
        private var headLineTextId = 0
        private var descriptionTextId = 0
        private var adImageId = 0
        private var adMediaId = 0
        private var callToActionViewId = 0

        fun setAdView(@LayoutRes adView: Int) = apply { this.adView = adView }

        fun setUnifiedAdViewId(@IdRes id: Int) = apply { unifiedAdViewId = id }

        fun setHeadLineTextId(@IdRes id: Int) = apply { headLineTextId = id }

        fun setDescriptionTextId(@IdRes id: Int) = apply { descriptionTextId = id }

        fun setAdImageId(@IdRes id: Int) = apply { adImageId = id }

        fun setAdMediaId(@IdRes id: Int) = apply { adMediaId = id }

        fun setCallToActionViewId(@IdRes id: Int) = apply { callToActionViewId = id }

        /**
         * The arguments go in constructor order; swapping two of them still compiles, because
         * every one is an Int.
         */
        fun build() = KNativeAdViewBinder(
            adView, unifiedAdViewId, headLineTextId, descriptionTextId, adImageId, adMediaId, callToActionViewId
        )
    }
}
