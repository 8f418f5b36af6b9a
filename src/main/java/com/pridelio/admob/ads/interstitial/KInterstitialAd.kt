/*
 * Keeps one shared interstitial ad in a companion object, which initialize builds from
 * KInitializer's settings and reloads after each close. showInterstitial stores the caller's
 * callback, then shows a loaded ad or runs the callback at once when ads are off, unconfigured or
 * not ready. initialize must run first, or every show falls straight through to the callback.
 */
package com.pridelio.admob.ads.interstitial

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.pridelio.admob.KInitializer
import com.pridelio.admob.exceptions.InterstitialAdIdNullException

class KInterstitialAd {

    companion object {
        private var mInterstitialAd: InterstitialAd? = null
        internal var onAdListener: (() -> Unit)? = null

        fun initialize() {
            val instance = KInitializer.kAdmob?.interstitialAd?.instance
            mInterstitialAd = InterstitialAd(instance)
            // A missing ad unit id throws InterstitialAdIdNullException before the listener is
            // attached or any load starts.
            mInterstitialAd?.adUnitId =
                KInitializer.kAdmob?.interstitialAd?.adUnitId
                    ?: throw InterstitialAdIdNullException()
            mInterstitialAd?.adListener = object : AdListener() {
                // A failed load also releases any callback still pending, so its caller is not
                // left waiting.
                override fun onAdFailedToLoad(errorCode: Int) {
                    runListener()
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    // Reloading before the callback lets the next show find an ad loading or
                    // loaded.
                    loadInterstitial()
                    runListener()
                }
            }
            loadInterstitial()
        }

        /** Runs the caller's listener once: it is cleared first, so a later ad event can't repeat it. */
        private fun runListener() {
            val listener = onAdListener
            onAdListener = null
            listener?.invoke()
        }

        internal fun loadInterstitial() {
            // Skips a second request while one is in flight, and does nothing before initialize.
            if (mInterstitialAd == null || mInterstitialAd?.isLoading == true) return
            mInterstitialAd?.loadAd(AdRequest.Builder().build())
        }

        fun showInterstitial(listener: () -> Unit) {
            onAdListener = listener
            if (KInitializer.kAdmob?.interstitialAd == null) {
                runListener()
                return
            }
            if (KInitializer.kAdmob?.isAdFree == true || KInitializer.kAdmob?.interstitialAd?.isShow == false) {
                runListener()
                return
            }
            if (mInterstitialAd == null) {
                runListener()
            } else if (mInterstitialAd?.isLoaded == true) {
                mInterstitialAd?.show()
            } else {
                runListener()
            }
        }
    }
}
