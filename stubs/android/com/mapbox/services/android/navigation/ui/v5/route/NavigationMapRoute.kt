// Stand-in for Mapbox navigation-ui's NavigationMapRoute (com.mapbox.services.android.navigation.ui,
// not served here): keeps the routes it is given for the map; the placeholder map draws no line.
package com.mapbox.services.android.navigation.ui.v5.route

import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

/** navigation is the navigation session the route would follow; the app passes none. */
class NavigationMapRoute(navigation: Any?, mapView: MapView, mapboxMap: MapboxMap, styleRes: Int) {
    private val kept = mutableListOf<DirectionsRoute>()

    val routes: List<DirectionsRoute>
        get() = kept

    fun addRoute(route: DirectionsRoute?) {
        if (route != null) kept.add(route)
    }

    fun removeRoute() = kept.clear()

    fun onStop() {}
}
