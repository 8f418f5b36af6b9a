// Stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms.ads): the ad events
// the com.pridelio.admob wrapper listens to. No ad ever loads here, so only failures are reported.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}
