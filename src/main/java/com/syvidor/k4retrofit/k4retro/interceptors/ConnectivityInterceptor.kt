/*
 * Fails each OkHttp request with NoConnectivityException when no connected active network exists;
 * otherwise it passes the request on through the chain.
 */
package com.syvidor.k4retrofit.k4retro.interceptors

import android.content.Context
import android.net.ConnectivityManager
import com.syvidor.k4retrofit.k4retro.exceptions.NoConnectivityException
import okhttp3.Interceptor
import okhttp3.Response

class ConnectivityInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.run {
        if (!isConnected()) {
            throw NoConnectivityException()
        }

        proceed(request().newBuilder().build())
    }

    fun isConnected(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connectivityManager.activeNetworkInfo
        // Null network info counts as offline, as does a network that is present but not
        // connected.
        return !(netInfo == null || !netInfo.isConnected)
    }

}
