// Stand-in for the Google Mobile Ads SDK's NativeAdOptions (com.google.android.gms.ads.formats):
// where the AdChoices icon of a native ad would sit.
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor(val adChoicesPlacement: Int) {

    companion object {
        const val ADCHOICES_TOP_LEFT = 0
        const val ADCHOICES_TOP_RIGHT = 1
        const val ADCHOICES_BOTTOM_RIGHT = 2
        const val ADCHOICES_BOTTOM_LEFT = 3
    }

    class Builder {
        private var adChoicesPlacement = ADCHOICES_TOP_RIGHT
        fun setAdChoicesPlacement(placement: Int) = apply { adChoicesPlacement = placement }
        fun build() = NativeAdOptions(adChoicesPlacement)
    }
}
