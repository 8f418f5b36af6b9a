/*
 * Callback contract for location fixes and for location-settings errors the user can resolve.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.services

import android.location.Location
import com.google.android.gms.common.api.ResolvableApiException

interface OnLocationListener {
     fun onLocationUpdate(location: Location) // show Location
     fun resolvableException(e: ResolvableApiException)
}
