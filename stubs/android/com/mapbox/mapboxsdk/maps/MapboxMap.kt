// Stand-in for the Mapbox Maps SDK's MapboxMap (com.mapbox.mapboxsdk.maps; the real SDK can't run
// here): the map model behind a placeholder MapView. It keeps its style, camera position, UI settings
// and location component, and hands taps on the map to its click listeners.
package com.mapbox.mapboxsdk.maps

import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}

class MapboxMap internal constructor(private val mapView: MapView) {

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    var style: Style? = null
        private set

    var cameraPosition: CameraPosition = CameraPosition.Builder().target(LatLng(0.0, 0.0)).build()
        private set

    val uiSettings = UiSettings(mapView)
    val locationComponent = LocationComponent(mapView)
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun setStyle(builder: Style.Builder) {
        style = Style(builder.uri).also { mapView.showStyle(it) }
    }

    /** The style loads at once, so onStyleLoaded runs before this returns. */
    fun setStyle(builder: Style.Builder, onStyleLoaded: Style.OnStyleLoaded) {
        setStyle(builder)
        onStyleLoaded.onStyleLoaded(style!!)
    }

    fun animateCamera(update: CameraUpdate) = animateCamera(update, 0)

    /** The placeholder doesn't animate: the camera is at the new position at once. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        cameraPosition = update.getCameraPosition(this)
        mapView.requestLayout()
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    internal fun onMapClick(point: LatLng) {
        for (listener in clickListeners.toList()) if (listener.onMapClick(point)) return
    }
}

/** The map's UI settings: the compass is shown on the MapView; the placeholder has no gestures. */
class UiSettings internal constructor(private val mapView: MapView) {
    private var allGesturesEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        allGesturesEnabled = enabled
    }

    fun setCompassImage(compass: Drawable) = mapView.compass.setImageDrawable(compass)

    fun setCompassGravity(gravity: Int) {
        mapView.compass.layoutParams = (mapView.compass.layoutParams as FrameLayout.LayoutParams)
            .apply { this.gravity = gravity }
    }
}
