package com.ralnelio.mobilenumberlocator.phone.number.tracker.services

import android.location.Location
import kotlin.math.roundToLong

object GpsUtils {
    /**
     * Haversine great-circle distance in meters on a 6371 km sphere, rounded to the nearest meter.
     * For example, 1 degree of latitude gives 111195.
     */
    fun calculateDistance(
        lat1: Double,
        lng1: Double, lat2: Double, lng2: Double
    ): Long {
        val earthRadius = 6371000 //meters
        val dLat = Math.toRadians((lat2 - lat1))
        val dLng = Math.toRadians((lng2 - lng1))
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
        val c = 2 * Math.asin(Math.sqrt(a))
        return (earthRadius * c).roundToLong()
    }

    /**
     * True when location should replace currentBestLocation. More than 10 s newer always wins and
     * more than 10 s older always loses. Otherwise more accurate wins, newer and not less accurate
     * wins, and newer from the same provider wins unless it is worse by over 200 m.
     */
    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) return true
        // A new location is always better than no location
        // check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > 10 * 1000  // 10 seconds
        val isSignificantlyOlder = timeDelta < -10 * 1000
        val isNewer = timeDelta > 0
        // If it's been more than ten seconds since the current location, use the
        // new location because the user has likely moved
        if (isSignificantlyNewer) {
            return true
        } else if (isSignificantlyOlder) {
            // If the new location is more than ten seconds older, it must be worse
            return false
        }
        // check whether the new location fix is more or less accurate
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200 // 200 meters
        // check whether the new location fix is from the same provider
        val isFromSameProvider = isSameProvider(location.provider, currentBestLocation.provider)

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) return true
        else if (isNewer && !isLessAccurate) return true
        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider
    }

    /** Checks whether two providers are the same  */
    private fun isSameProvider(provider1: String?, provider2: String?) =
        if (provider1 == null) provider2 == null else provider1 == provider2
}
