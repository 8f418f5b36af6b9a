// Stand-in for the Mapbox Maps SDK's geometry (com.mapbox.mapboxsdk.geometry; the real SDK can't run
// here): a latitude/longitude pair, and the bounds that enclose a set of them.
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val latitudeSouth: Double,
    val longitudeEast: Double,
    val longitudeWest: Double
) {
    val center: LatLng
        get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        /** Unknown (null) positions are left out. */
        fun includes(latLngs: List<LatLng?>): Builder {
            points.addAll(latLngs.filterNotNull())
            return this
        }

        /** Throws NoSuchElementException when no position was included. */
        fun build() = LatLngBounds(
            points.maxOf { it.latitude }, points.minOf { it.latitude },
            points.maxOf { it.longitude }, points.minOf { it.longitude }
        )
    }
}
