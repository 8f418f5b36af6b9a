// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAdView and MediaView
// (com.google.android.gms.ads.formats): plain layouts that hold a native ad's views.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null
    private var nativeAd: UnifiedNativeAd? = null

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        this.nativeAd = nativeAd
    }
}

class MediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
