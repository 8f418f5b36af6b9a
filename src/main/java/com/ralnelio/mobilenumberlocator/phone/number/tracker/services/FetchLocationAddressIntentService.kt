/*
 * Turns a latitude and longitude into a postal address on IntentService's worker thread and sends
 * the outcome back through a ResultReceiver passed in the intent. onHandleIntent reads the
 * receiver and coordinates. getAddress asks Geocoder for one match and picks the text.
 * deliverResultToReceiver wraps that text under RESULT_DATA_KEY with SUCCESS_RESULT or
 * FAILURE_RESULT. The receiver and errMessage fields carry state between these steps, and each
 * request overwrites them.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.services

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.ResultReceiver
import java.io.IOException
import java.util.Locale
import timber.log.Timber

class FetchLocationAddressIntentService : IntentService("FetchAddress") {
    companion object {
        val TAG: String = FetchLocationAddressIntentService::class.java.simpleName
        const val RECEIVER = "extra_receiver"
        const val RESULT_DATA_KEY = "extra_result_data"
        const val SUCCESS_RESULT = 2
        const val FAILURE_RESULT = 1
        const val EXTRA_LAT = "extra_lat"
        const val EXTRA_LNG = "extra_lng"
    }

    /**
     * Set again at the start of every request, because deliverResultToReceiver sends through this
     * field.
     */
    private var receiver: ResultReceiver? = null
    private var errMessage: String = ""

    // method will be executed on the background worker thread
    override fun onHandleIntent(intent: Intent?) {
        receiver = intent?.getParcelableExtra(RECEIVER)
        // With no receiver there is nowhere to report, so the request ends after logging.
        if (receiver == null) {
            logger("No receiver received")
            return
        }
        // A missing extra reads as 0.0, not null.
        val lng = intent?.getDoubleExtra(EXTRA_LNG, 0.0)
        val lat = intent?.getDoubleExtra(EXTRA_LAT, 0.0)
        if (lat == null || lng == null) {
            errMessage = "No location data provided"
            logger(errMessage)
            deliverResultToReceiver(FAILURE_RESULT, errMessage)
            return
        }
        getAddress(lat, lng)
    }

    private fun getAddress(lat: Double, lng: Double) {
        val geocoder = Geocoder(this, Locale.getDefault())
        var addresses: List<Address> = emptyList()
        // A failure text left by an earlier request on this service does not carry over.
        errMessage = ""
        try {
            // The geocoder answers null when it has no match or no backend.
            addresses = geocoder.getFromLocation(lat, lng, 1) ?: emptyList()
        } catch (ioException: IOException) {
            errMessage = "Service not available"
            logger("$errMessage : $ioException")
        } catch (illegalArgumentException: IllegalArgumentException) {
            errMessage = "Invalid lat : $lat and lng : $lng is used"
            logger("$errMessage : $illegalArgumentException")
        }
        // If the list is empty and errMessage is already set, an exception was caught, so that
        // more specific text is kept.
        if (addresses.isEmpty()) {
            if (errMessage.isEmpty()) {
                errMessage = "No address found"
                logger(errMessage)
            }
            deliverResultToReceiver(FAILURE_RESULT, errMessage)
        } else {
            // With maxAddressLineIndex 1, the range 0..1 gives two lines. An index of -1 gives an
            // empty range and an empty message.
            val address = addresses[0]
            logger("Address found")
            // The success text joins every address line, one per line.
            deliverResultToReceiver(
                SUCCESS_RESULT,
                (0..address.maxAddressLineIndex)
                    .map { address.getAddressLine(it) }
                    .joinToString(separator = "\n")
            )
        }
    }

    private fun deliverResultToReceiver(resultCode: Int, message: String) {
        val bundle = Bundle()
        bundle.putString(
            RESULT_DATA_KEY,
            message
        )
        receiver?.send(
            resultCode,
            bundle
        )
    }

    private fun logger(message: String) {
        // Every message, including the success note, is logged at error level under the class tag.
        Timber.tag(TAG).e(message)
    }
}
