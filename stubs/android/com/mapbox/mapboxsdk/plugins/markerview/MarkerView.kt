// Stand-in for the Mapbox markerview plugin (com.mapbox.mapboxsdk.plugins.markerview, not served for
// this SDK): a MarkerView is an Android view pinned to a LatLng; the MarkerViewManager adds it to, and
// removes it from, the placeholder MapView, which keeps it at its position as the camera moves.
package com.mapbox.mapboxsdk.plugins.markerview

import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

class MarkerView(private var position: LatLng, private val view: View) {
    private var mapView: MapView? = null

    fun setLatLng(latLng: LatLng) {
        position = latLng
        mapView?.placeMarker(view, latLng)
    }

    internal fun addTo(mapView: MapView?) {
        this.mapView = mapView
        mapView?.placeMarker(view, position)
    }

    internal fun remove() {
        mapView?.removeMarker(view)
        mapView = null
    }
}

class MarkerViewManager(private val mapView: MapView?, mapboxMap: MapboxMap) {

    fun addMarker(markerView: MarkerView) = markerView.addTo(mapView)

    fun removeMarker(markerView: MarkerView) = markerView.remove()

    /** Puts every marker back at its position for the current camera. */
    fun onCameraDidChange(animated: Boolean) {
        mapView?.requestLayout()
    }

    /** The placeholder map calls the manager back for nothing, so there is no listener to drop. */
    fun onDestroy() {}
}
