// Stand-in for the Mapbox Maps SDK's entry point (com.mapbox.mapboxsdk.Mapbox; the real SDK can't run
// here): keeps the access token it is given. Nothing is fetched with it.
package com.mapbox.mapboxsdk

import android.content.Context

object Mapbox {
    @Volatile
    private var accessToken: String? = null

    @JvmStatic
    fun getInstance(context: Context, accessToken: String?): Mapbox {
        this.accessToken = accessToken
        return this
    }

    @JvmStatic
    fun getAccessToken(): String? = accessToken
}
