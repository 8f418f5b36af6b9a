/*
 * Forwards each system connectivity broadcast as an in-app local broadcast. Its action and boolean
 * extra both use NetworkHelper.CHECK_INTERNET, and the extra holds NetworkHelper's current
 * connection check.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.NetworkHelper

class NetworkChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val broadcastIntent = Intent(NetworkHelper.CHECK_INTERNET)
        broadcastIntent.putExtra(NetworkHelper.CHECK_INTERNET, NetworkHelper.isInternetConnected(context!!))
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
    }
}
