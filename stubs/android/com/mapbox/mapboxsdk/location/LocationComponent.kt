// Stand-in for the Mapbox Maps SDK's location component (com.mapbox.mapboxsdk.location; the real SDK
// can't run here). While enabled it listens to the device's LocationManager (every provider) and gives
// back the last location it was handed as lastKnownLocation, shown as a dot on the placeholder map in
// the options' accuracy colour. Camera and render modes are kept; the placeholder camera doesn't follow.
package com.mapbox.mapboxsdk.location

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style

/**
 * While enabled, subscribes to every LocationManager provider each second, first taking the newest
 * cached fix, and redraws the MapView's dot on each update; disabling unsubscribes and hides the
 * dot.
 */
class LocationComponent internal constructor(private val mapView: MapView) {

    private var activationOptions: LocationComponentActivationOptions? = null
    private val listener = LocationListener { onLocation(it) }

    var lastKnownLocation: Location? = null
        private set

    var cameraMode = CameraMode.NONE
    var renderMode = RenderMode.NORMAL

    /**
     * Enabling works even if activateLocationComponent was never called, unlike Mapbox, which
     * throws LocationComponentNotInitializedException; here the dot then just takes the default
     * colour.
     */
    var isLocationComponentEnabled = false
        set(enabled) {
            if (field == enabled) return
            field = enabled
            if (enabled) startUpdates() else locationManager()?.removeUpdates(listener)
            show()
        }

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        activationOptions = options
    }

    private fun locationManager() =
        mapView.context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private fun startUpdates() {
        val manager = locationManager() ?: return
        try {
            for (provider in manager.allProviders) {
                manager.getLastKnownLocation(provider)?.let { fix ->
                    if (lastKnownLocation.let { it == null || it.time < fix.time }) lastKnownLocation = fix
                }
                manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            // Without location permission the component shows nothing.
        }
    }

    private fun onLocation(location: Location) {
        lastKnownLocation = location
        show()
    }

    private fun show() = mapView.showLocation(
        if (isLocationComponentEnabled) lastKnownLocation else null,
        activationOptions?.locationComponentOptions?.accuracyColor ?: LocationComponentOptions.DEFAULT_COLOR
    )
}

class LocationComponentOptions private constructor(val trackingGesturesManagement: Boolean, val accuracyColor: Int) {

    class Builder internal constructor() {
        private var trackingGesturesManagement = false
        private var accuracyColor = DEFAULT_COLOR

        fun trackingGesturesManagement(enabled: Boolean) = apply { trackingGesturesManagement = enabled }
        fun accuracyColor(color: Int) = apply { accuracyColor = color }
        fun build() = LocationComponentOptions(trackingGesturesManagement, accuracyColor)
    }

    companion object {
        internal val DEFAULT_COLOR = Color.parseColor("#2096F3")

        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}

class LocationComponentActivationOptions private constructor(
    val style: Style,
    val locationComponentOptions: LocationComponentOptions?
) {
    class Builder internal constructor(private val style: Style) {
        private var options: LocationComponentOptions? = null

        fun locationComponentOptions(options: LocationComponentOptions) = apply { this.options = options }
        fun build() = LocationComponentActivationOptions(style, options)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(style)
    }
}
