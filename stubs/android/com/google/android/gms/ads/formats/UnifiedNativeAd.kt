// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd (com.google.android.gms.ads.formats):
// the texts of a native ad. None is ever created here, since no ad loads.
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
}
