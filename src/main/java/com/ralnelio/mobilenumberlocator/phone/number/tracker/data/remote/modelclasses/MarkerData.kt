/*
 * Bundles a Mapbox MarkerView and an Android View with a user, position, flags and a type string.
 * markerView and view are fixed at construction, and every other field can be reassigned.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView

data class MarkerData(
    val markerView: MarkerView?,
    val view: View?,
    var user: User?,
    var latLng: LatLng?,
    var islive: Boolean,
    var isGroup:Boolean,
    var currentId:String?,
    var type: String)
