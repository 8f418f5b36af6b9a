package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {
    /** Both the local broadcast's action and the name of its Boolean extra. */
    const val CHECK_INTERNET = "com.ralnelio.mobilenumberlocator.phone.number.tracker.CHECK_INTERNET"

    fun isInternetConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
