// Stand-in for the Mapbox Maps SDK's Style (com.mapbox.mapboxsdk.maps; the real SDK can't run here):
// a map style named by its URI. Nothing is downloaded; the placeholder map only tells styles apart.
package com.mapbox.mapboxsdk.maps

class Style internal constructor(val uri: String) {

    class Builder {
        internal var uri = ""

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
