// Stand-in for the Mapbox Maps SDK's location modes (com.mapbox.mapboxsdk.location.modes; the real SDK
// can't run here): the camera and render modes the app sets on the location component.
package com.mapbox.mapboxsdk.location.modes

object CameraMode {
    const val NONE = 0
    const val TRACKING_GPS = 1
}

object RenderMode {
    const val NORMAL = 0
    const val COMPASS = 1
}
