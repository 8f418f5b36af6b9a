/*
 * Requests one native ad for an activity and lets the caller choose when to show it in a
 * container. load() checks the global KInitializer configuration, reports Loading(true), then
 * builds an AdLoader. Its success and failure callbacks each report Loading(false), followed by
 * OnAdLoaded or OnAdFailed. Nothing is inflated automatically: OnAdLoaded carries a closure over
 * bindAdView, so the listener decides when the ad view replaces the container's content. Without a
 * listener, a loaded ad is never shown.
 */
package com.pridelio.admob.ads.nativead

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.pridelio.admob.KInitializer

/**
 * Loads one native ad into a container, with the unit id of KInitializer.kAdmob's nativeAd.
 */
class KNativeAd private constructor(
    private val activity: AppCompatActivity?,
    private val container: FrameLayout?,
    private val choiceOption: KChoiceOption,
    private val viewBinder: KNativeAdViewBinder?,
    private val adListener: ((OnAdListener) -> Unit)?
) {

    /**
     * Ad-free users, a disabled native ad or a missing unit id skip loading and report nothing.
     */
    fun load() {
        // All checks run before the first listener event, so a load that is skipped reports no
        // events at all.
        val nativeAd = KInitializer.kAdmob?.nativeAd ?: return
        val adUnitId = nativeAd.adUnitId ?: return
        if (KInitializer.kAdmob?.isAdFree == true || !nativeAd.isShow) return
        // If with(activity) was never called, the load is skipped silently, because the AdLoader
        // needs a context.
        val context = activity ?: return
        adListener?.invoke(OnAdListener.Loading(true))
        AdLoader.Builder(context, adUnitId)
            .forUnifiedNativeAd { ad ->
                adListener?.invoke(OnAdListener.Loading(false))
                // The event wraps bindAdView instead of binding now; a listener that never calls
                // bindAdView() leaves the container unchanged.
                adListener?.invoke(OnAdListener.OnAdLoaded { bindAdView(ad) })
            }
            .withAdListener(object : AdListener() {
                // A failure reports Loading(false) first, the same as a success does, so loading
                // state can be cleared in one place before the outcome is handled.
                override fun onAdFailedToLoad(errorCode: Int) {
                    adListener?.invoke(OnAdListener.Loading(false))
                    adListener?.invoke(OnAdListener.OnAdFailed(errorCode))
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder().setAdChoicesPlacement(choiceOption.placement).build()
            )
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * A missing binder or container makes binding a no-op. The layout is inflated with
     * attachToRoot false, so it takes the container's layout params, and it is added by hand
     * below.
     */
    private fun bindAdView(ad: UnifiedNativeAd) {
        val binder = viewBinder ?: return
        val adContainer = container ?: return
        val view = LayoutInflater.from(adContainer.context).inflate(binder.adView, adContainer, false)
        // The layout must hold a UnifiedNativeAdView under unifiedAdViewId; the result is used
        // below without a null check.
        val adView = view.findViewById<UnifiedNativeAdView>(binder.unifiedAdViewId)
        // A missing text view leaves its slot null instead of failing, because of the ?.apply.
        adView.headlineView = view.findViewById<TextView>(binder.headLineTextId)?.apply { text = ad.headline }
        adView.bodyView = view.findViewById<TextView>(binder.descriptionTextId)?.apply { text = ad.body }
        // The icon and media views are only registered here; this method does not set their
        // content.
        adView.iconView = view.findViewById(binder.adImageId)
        adView.mediaView = view.findViewById(binder.adMediaId)
        adView.callToActionView = view.findViewById<TextView>(binder.callToActionViewId)?.apply { text = ad.callToAction }
        // Called after every asset view is assigned, so those registrations are already in place
        // when the ad is attached.
        adView.setNativeAd(ad)
        // Clearing first means a second load replaces the earlier ad instead of sitting beside it.
        adContainer.removeAllViews()
        adContainer.addView(view)
    }

    class Builder {
        private var activity: AppCompatActivity? = null
        private var container: FrameLayout? = null
        /**
         * TOP_RIGHT is the AdChoices corner used when setAdChoiceOption is not called.
         */
        private var choiceOption = KChoiceOption.TOP_RIGHT
        private var viewBinder: KNativeAdViewBinder? = null
        private var adListener: ((OnAdListener) -> Unit)? = null

        fun with(activity: AppCompatActivity) = apply { this.activity = activity }

        fun setContainer(container: FrameLayout) = apply { this.container = container }

        fun setAdChoiceOption(choiceOption: KChoiceOption) = apply { this.choiceOption = choiceOption }

        fun setNativeAdViewBinder(viewBinder: KNativeAdViewBinder) = apply { this.viewBinder = viewBinder }

        fun setAdListener(adListener: (OnAdListener) -> Unit) = apply { this.adListener = adListener }

        /**
         * Nothing is validated here; a missing activity, container or binder shows up only as a
         * silent skip in load() or bindAdView().
         */
        fun build() = KNativeAd(activity, container, choiceOption, viewBinder, adListener)
    }
}
