/*
 * Builds a static-map image URL for one coordinate and hands it to a Fresco drawee view, so the
 * map shows as a plain image with no interactive map widget.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.mapbox.mapboxsdk.geometry.LatLng

object MapViewLoader {

    /**
     * The latitude and longitude are placed into the URL exactly as their default string form
     * gives them, so 51.5 and -0.12 yield center=51.5,-0.12.
     */
    fun loadMap(view: SimpleDraweeView, latLng: LatLng) {
        val centerLatLng = "center=" + latLng.latitude + "," + latLng.longitude
        // %7C is the URL-encoded pipe that separates the marker style from its position, giving
        // markers=color:red|51.5,-0.12 after decoding.
        val centerMarker =
            "markers=" + "color:red" + "%7C" + latLng.latitude + "," + latLng.longitude

        // Zoom 15 and a 600x350 size are fixed, so every call asks for the same scale and image
        // size and only the center and marker change.
        val finalURL =
            "https://maps.googleapis.com/maps/api/staticmap?$centerLatLng&zoom=15&size=600x350&$centerMarker&key=" +
                    "YOUR_GOOGLE_MAPS_API_KEY"

        // Assigning a new controller replaces any image request the view already had, so calling
        // this again for another point switches the picture.
        view.controller = Fresco.newDraweeControllerBuilder()
            .setUri(finalURL)
            .build()
    }

}
