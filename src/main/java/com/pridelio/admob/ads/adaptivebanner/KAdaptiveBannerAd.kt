package com.pridelio.admob.ads.adaptivebanner

import android.content.Context
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.pridelio.admob.KInitializer

class KAdaptiveBannerAd(private val context: Context) : LifecycleObserver {

    init {
        // Only an AppCompatActivity context registers this observer, so with any other context
        // pause, resume and destroy are never forwarded to the AdView.
        if (context is AppCompatActivity)
            context.lifecycle.addObserver(this)
    }

    private var adView: AdView? = null
    private var adContainerView: FrameLayout? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPause() {
        this.adView?.pause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume() {
        this.adView?.resume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        adView?.destroy()
    }

    fun load(adContainer: FrameLayout?) {
        val bannerAd = KInitializer.kAdmob?.adaptiveAd ?: return
        val bannerId = bannerAd.adUnitId ?: return
        // Ad-free users or a disabled adaptive ad skip loading and leave the container untouched.
        if (KInitializer.kAdmob?.isAdFree == true || !bannerAd.isShow) return
        adContainerView = adContainer ?: return
        // Deferred until after layout so getAdSize reads the container's measured width, not 0.
        adContainerView?.post {
            loadBanner(bannerId)
        }
    }

    private fun loadBanner(bannerAdId: String) {
        adView = AdView(context)
        adView?.adUnitId = bannerAdId
        adContainerView?.removeAllViews()
        adContainerView?.addView(adView)
        adView?.adSize = getAdSize()
        val adRequest = AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .build()
        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
            }
        }
        adView?.loadAd(adRequest)
    }

    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = context.resources.displayMetrics
        val density = context.resources.displayMetrics.density
        // Non-null here because load assigns the container before posting loadBanner.
        var adWidthPixels = adContainerView!!.width.toFloat()
        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = display.widthPixels.toFloat()
        }
        // The adaptive size is given in dp.
        val adWidth = (adWidthPixels / density).toInt()
        // Anchored adaptive banner size for the current orientation.
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(context, adWidth)
    }
}
