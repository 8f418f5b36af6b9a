// Stand-in for the Google Mobile Ads SDK's AdSize (com.google.android.gms.ads): a banner's size in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The standard banner height; no adaptive size is computed here, since no ad is shown. */
        @JvmStatic
        fun getCurrentOrientationBannerAdSizeWithWidth(context: Context, width: Int) = AdSize(width, 50)
    }
}
