/*
 * Starts LocationUpdateService after the device finishes booting, asking it to run in the
 * foreground and begin location updates.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationUpdateService

class BootCompleteReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action that reaches this receiver is ignored.
        if (intent!=null && intent.action==Intent.ACTION_BOOT_COMPLETED){
            val serviceIntent = Intent(context, LocationUpdateService::class.java)
            serviceIntent.action = LocationUpdateService.ACTION_START_FOREGROUND_SERVICE
            serviceIntent.putExtra(LocationUpdateService.EXTRA_START_LOCATION_UPDATE, true)
            // From Android 8.0 (API 26), a service started from the background must use
            // startForegroundService; older versions only have startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(serviceIntent)
            } else {
                context?.startService(serviceIntent)
            }
        }
    }

}
