// Stand-in for the Mapbox Maps SDK's camera (com.mapbox.mapboxsdk.camera; the real SDK can't run here):
// a camera position (target, zoom, bearing, tilt, padding), the updates that produce one, and the
// factory the app builds them with.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap

class CameraPosition internal constructor(
    val target: LatLng?,
    val zoom: Double,
    val bearing: Double,
    val tilt: Double,
    val padding: DoubleArray?
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var bearing = 0.0
        private var tilt = 0.0
        private var padding: DoubleArray? = null

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun padding(left: Double, top: Double, right: Double, bottom: Double) =
            apply { padding = doubleArrayOf(left, top, right, bottom) }

        fun build() = CameraPosition(target, zoom, bearing, tilt, padding)
    }
}

/** Gives the camera position a map moves to, from the one it has. */
fun interface CameraUpdate {
    fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }

    /** Centres the camera on the bounds; zoom, bearing and tilt stay, so padding has no effect. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val current = map.cameraPosition
        CameraPosition(bounds.center, current.zoom, current.bearing, current.tilt, current.padding)
    }
}
