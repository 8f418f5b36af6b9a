package com.pridelio.admob.ads.nativead

/**
 * What a native ad load reports: Loading(true) when the request starts, Loading(false) when it
 * ends, then OnAdLoaded or OnAdFailed.
 */
sealed class OnAdListener {

    class Loading(private val loading: Boolean) : OnAdListener() {
        fun isLoading() = loading
    }

    /**
     * bindAdView() inflates the ad layout, fills it with the ad and puts it in the container.
     */
    class OnAdLoaded(private val binder: () -> Unit) : OnAdListener() {
        fun bindAdView() = binder()
    }

    class OnAdFailed(val errorCode: Int) : OnAdListener()
}
