// Stand-in for Mapbox navigation-ui's launcher (com.mapbox.services.android.navigation.ui, not served
// here): turn-by-turn navigation is a whole engine that isn't rebuilt, so startNavigation opens nothing.
package com.mapbox.services.android.navigation.ui.v5

import android.app.Activity
import com.mapbox.api.directions.v5.models.DirectionsRoute

object NavigationLauncher {
    @JvmStatic
    fun startNavigation(activity: Activity, options: NavigationLauncherOptions) {}
}

class NavigationLauncherOptions private constructor(val directionsRoute: DirectionsRoute?, val shouldSimulateRoute: Boolean) {

    class Builder internal constructor() {
        private var directionsRoute: DirectionsRoute? = null
        private var shouldSimulateRoute = false

        fun directionsRoute(route: DirectionsRoute?) = apply { directionsRoute = route }
        fun shouldSimulateRoute(simulate: Boolean) = apply { shouldSimulateRoute = simulate }
        fun build() = NavigationLauncherOptions(directionsRoute, shouldSimulateRoute)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
