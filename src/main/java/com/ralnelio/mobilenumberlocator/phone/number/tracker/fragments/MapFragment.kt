/*
 * Shows live location markers on a Mapbox map for whichever group or conversation the host passes
 * to setCurrentObj. Four view-model streams feed the map. Group streams apply only when the
 * current object is a Group and the room id matches, and one-to-one streams apply only when it is
 * not a Group. Stop events switch a user's marker to DISABLE and save that user's last location.
 * When the map becomes ready, removeMarkers is called with the current id and the address of the
 * current position is looked up, and found addresses are handed to the parent fragment.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.MapBoxBaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.MarkerType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

class MapFragment : MapBoxBaseFragment() {
    /**
     * Null before onCreateView and after the view is destroyed.
     */
    override fun getMapBoxView() = view?.findViewById<MapView>(R.id.mapView)
    /**
     * Cast on first use: this fails if the fragment isn't nested inside a BaseFragment.
     */
    private val parentBaseFragment by lazy { parentFragment as BaseFragment }

    override fun getLayoutResources() = R.layout.fragment_map
    override fun isAttachLocationService() = true

    /**
     * currentObject is assigned before removeMarkers so that getCurrentId already returns the new
     * room id when markers are removed.
     */
    fun setCurrentObj(current: Any?) {
        currentObject = current
        removeMarkers(getCurrentId())
        // The observers read isGroup as each update arrives, so a change applies at once.
        isGroup = currentObject is Group
    }

    private var currentObject: Any? = null
    /**
     * Does nothing until setCurrentObj has supplied an object.
     */
    fun moveToCurrentFriend() {
        if (currentObject != null) {
            removeMarkers(getCurrentId())
        }

    }

    /**
     * The superclass setup runs first, so the map is initialised before markers are touched or the
     * address lookup starts.
     */
    override fun onMapReadyCallback(mapboxMap: MapboxMap) {
        super.onMapReadyCallback(mapboxMap)
        removeMarkers(getCurrentId())
        fetchAddress(getCurrentLatLng())
    }


    override fun onFragmentReady(view: View, savedInstanceState: Bundle?) {

        // These results are only logged and never drawn on the map.
        viewModel.findAllLastLocation().observe(viewLifecycleOwner, Observer {
            requireActivity().log(it.toString())
        })

        // Observed once per view. Each handler reads isGroup as its update arrives, so group and
        // one-to-one updates are never shown together.
            viewModel.onGroupLocationUpdate.observe(viewLifecycleOwner, Observer {
                // Example: with a Group whose _id is "g1" as the current object, an update with
                // roomId "g1" is drawn. If a Conversation is current, isGroup is false and the
                // update is dropped even when the ids match.
                if (isGroup && getCurrentId() == it.roomId) {
                    Utils.initUsername(it.user, requireActivity())
                    val marker = addOrUpdateMarker(
                        it.user,
                        LatLng(it.lat, it.lng),
                        isGroup,
                        getCurrentId(),
                        MarkerType.ENABLE
                    )
                    // addOrUpdateMarker can return null, and click handlers are attached only when
                    // a marker view comes back.
                    if (marker != null) {
                        marker.findViewById<ImageView>(R.id.ivDirection)?.setOnClickListener {
                            // The tag is read at click time, so the handler uses whichever User
                            // the marker holds when it is tapped.
                            getDirectionForUser(marker.tag as User)


                        }
                        marker.findViewById<ImageView>(R.id.ivNavigation)?.setOnClickListener {
                            startNavigation()
                        }
                        marker.findViewById<RelativeLayout>(R.id.rl_marker)?.setOnClickListener {
                            // When no marker data is found for the user, the tap does nothing.
                            val markerData = findMarkerDataByUser(marker.tag as User)
                            if (markerData != null) {
                                requireActivity().log(markerData.toString())
                            }
                        }
                    }


                }
            })
            viewModel.onStopGroupLocationUpdates.observe(viewLifecycleOwner, Observer {
                if (isGroup && getCurrentId() == it.roomId) {
                    updateMarkerColor(it.user, MarkerType.DISABLE)
                    saveLastLocation(it.user)
                }
            })

            viewModel.onLocationUpdate.observe(viewLifecycleOwner, {
                // This mirrors the group handler but with isGroup negated, so a conversation's
                // updates are matched against its friend's id.
                if (!isGroup && it.roomId == getCurrentId()) {
                    Utils.initUsername(it.user, requireActivity())
                    val marker = addOrUpdateMarker(
                        it.user,
                        LatLng(it.lat, it.lng),
                        isGroup,
                        getCurrentId(),
                        MarkerType.ENABLE
                    )
                    if (marker != null) {
                        marker.findViewById<ImageView>(R.id.ivDirection)?.setOnClickListener {
                            getDirectionForUser(marker.tag as User)


                        }
                        marker.findViewById<ImageView>(R.id.ivNavigation)?.setOnClickListener {
                            startNavigation()
                        }

                    }
                }
            })
            viewModel.onStopLocationUpdate.observe(viewLifecycleOwner, {
                // Unlike the group stop handler, this compares no room id, so any stop event in
                // one-to-one mode disables that user's marker.
                if (!isGroup) {
                    updateMarkerColor(it.user, MarkerType.DISABLE)
                    saveLastLocation(it.user)
                }
            })
    }

    /**
     * Addresses from fetchAddress are passed up, so the parent decides how to show them.
     */
    override fun onAddressFound(address: String?) {
        parentBaseFragment.onAddressFound(address)
    }

    override fun onLocationUpdate(location: Location) {
        requireActivity().log(location.toString())
    }

    // Room id: the group's id, or the id of a conversation's friend, which the friend's shares carry
    fun getCurrentId() = if (currentObject is Group) {
        (currentObject as? Group)?._id
    } else {
        (currentObject as? Conversation)?.friend?._id.toString()
    }
}
