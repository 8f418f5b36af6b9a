package com.pridelio.admob

import com.pridelio.admob.ads.interstitial.KInterstitialAd

/**
 * Holds the configuration KAdmob.Builder.build() publishes, and starts loading the first
 * interstitial when one is configured.
 */
object KInitializer {
    var kAdmob: KAdmob? = null
        private set

    internal fun initialize(kAdmob: KAdmob) {
        this.kAdmob = kAdmob
        if (kAdmob.interstitialAd != null) KInterstitialAd.initialize()
    }
}
