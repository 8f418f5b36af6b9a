/*
 * Loads native ads through the KNativeAd builder into a given container, binding the ad to views
 * inside a layout resource. The Fragment and plain-function overloads forward to the activity
 * extension. getView inflates a layout against a parent without attaching it.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.pridelio.admob.ads.nativead.KChoiceOption
import com.pridelio.admob.ads.nativead.KNativeAd
import com.pridelio.admob.ads.nativead.KNativeAdViewBinder
import com.pridelio.admob.ads.nativead.OnAdListener

/**
 * Builds the ad and loads it right away. The layout resId must contain every view id bound below.
 * onLoaded runs only after the ad view is bound. Events other than loaded and loading are ignored.
 */
fun AppCompatActivity.loadNativeAd(
    adContainer: FrameLayout,
    resId: Int,
    onLoading: (isLoading: Boolean) -> Unit = { },
    onLoaded: () -> Unit = {},
) = KNativeAd.Builder().apply {
    // This is the builder's own with taking the activity; the standard-library with needs a block,
    // so one argument selects the member.
    with(this@loadNativeAd)
    setContainer(adContainer)
    setAdChoiceOption(KChoiceOption.TOP_LEFT)
    setNativeAdViewBinder(
        KNativeAdViewBinder.Builder().apply {
            setAdView(resId)
            // Each of these ids must exist in the layout resId, because they are bound together
            // with it.
            setUnifiedAdViewId(R.id.uniform)
            setHeadLineTextId(R.id.ad_headline)
            setDescriptionTextId(R.id.ad_body)
            setAdImageId(R.id.ad_app_icon)
            setAdMediaId(R.id.ad_media)
            setCallToActionViewId(R.id.ad_call_to_action)
        }.build()
    )
    setAdListener { onAdListener ->
        when (onAdListener) {
            is OnAdListener.OnAdLoaded -> {
                onAdListener.bindAdView()
                onLoaded()
            }

            is OnAdListener.Loading -> {
                // Every loading event is forwarded, so onLoading may run more than once per load.
                onLoading(onAdListener.isLoading())
            }

            else -> {}
        }
    }
}
    .build()
    .load()


/**
 * Non-extension form with both callbacks left as no-ops.
 */
fun loadNativeAd(activity: AppCompatActivity, adContainer: FrameLayout, resId: Int) = activity.loadNativeAd(adContainer, resId)


/**
 * requireActivity throws when the fragment is detached, and the cast fails if the host is not an
 * AppCompatActivity.
 */
fun Fragment.loadNativeAd(
    adContainer: FrameLayout,
    resId: Int,
    onLoading: (isLoading: Boolean) -> Unit = { },
    onLoaded: () -> Unit = {},
) = (requireActivity() as AppCompatActivity).loadNativeAd(adContainer, resId, onLoading, onLoaded)


/**
 * attachToRoot is false, so the view gets this group's layout params but is not added; the caller
 * must add it. The cast throws if the root view is not a T.
 */
inline fun <reified T : ViewGroup> ViewGroup.getView(
    @LayoutRes resId: Int
): T = LayoutInflater.from(context).inflate(
    resId,
    this,
    false
) as T
