/*
 * Collects the app's ad settings into one KAdmob through its Builder. Formats that are never set
 * stay null, and isAdFree defaults to false. build() also publishes the result: it passes the new
 * object to KInitializer.initialize, which replaces any earlier configuration and starts loading
 * an interstitial when one is set.
 */
package com.pridelio.admob

/**
 * The ad configuration of the app. Builder.build() publishes it as KInitializer.kAdmob, where the
 * ad classes read it.
 */
class KAdmob private constructor(
    val isAdFree: Boolean,
    val interstitialAd: InterstitialAd?,
    val adaptiveAd: AdaptiveAd?,
    val nativeAd: NativeAd?,
    val bannerAd: BannerAd?
) {

    class Builder {
        private var isAdFree = false
        private var interstitialAd: InterstitialAd? = null
        private var adaptiveAd: AdaptiveAd? = null
        private var nativeAd: NativeAd? = null
        private var bannerAd: BannerAd? = null

        fun setAdFree(isAdFree: Boolean) = apply { this.isAdFree = isAdFree }

        fun setInterstitialAd(interstitialAd: InterstitialAd) = apply { this.interstitialAd = interstitialAd }

        fun setAdaptiveBannerAd(adaptiveAd: AdaptiveAd) = apply { this.adaptiveAd = adaptiveAd }

        fun setNativeAd(nativeAd: NativeAd) = apply { this.nativeAd = nativeAd }

        fun setBannerAd(bannerAd: BannerAd) = apply { this.bannerAd = bannerAd }

        /**
         * Every call to build() republishes, so the ad classes read whichever KAdmob was built
         * last.
         */
        fun build() = KAdmob(isAdFree, interstitialAd, adaptiveAd, nativeAd, bannerAd).also {
            KInitializer.initialize(it)
        }
    }
}
