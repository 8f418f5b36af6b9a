/*
 * Shows a Mapbox map inside a fragment, and all the map work is delegated to an anonymous
 * MapBoxHelper that is wired back to the fragment's view, activity, view model and callbacks.
 * onViewCreated runs the subclass setup first, then starts the helper. The helper requests the
 * map, then sets up markers, the location component and the compass once the style has loaded. It
 * also registers as a lifecycle observer, so the MapView's start, stop, pause, resume and destroy
 * follow the view lifecycle. Markers are kept in a list keyed by user _id and grouped by a current
 * id. Routes come from NavigationRoute and addresses come back from
 * FetchLocationAddressIntentService through a ResultReceiver.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.MarkerData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.MarkerType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.FetchLocationAddressIntentService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.OnLocationListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel
import com.makeramen.roundedimageview.RoundedImageView
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncher
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncherOptions
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute
import org.koin.androidx.viewmodel.ext.android.viewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class MapBoxBaseFragment : BaseFragment(), OnLocationListener {
    /**
     * May return null; every helper call reaches the view through a safe call, so a null view just
     * skips that piece of map work.
     */
    protected abstract fun getMapBoxView(): MapView?

    val viewModel: MapViewModel by viewModel()

    /**
     * The map itself, run by the logic this fragment shares with MapboxBaseActivity.
     */
    private val map = object : MapBoxHelper() {
        // These overrides send the helper's abstract hooks back to this fragment, so the helper
        // reads the current activity, view and view model on every call instead of keeping its own
        // copies.
        override fun requireActivity() = this@MapBoxBaseFragment.requireActivity()
        override fun getMapBoxView() = this@MapBoxBaseFragment.getMapBoxView()
        override val viewModel get() = this@MapBoxBaseFragment.viewModel
        override fun onAddressFound(address: String?) = this@MapBoxBaseFragment.onAddressFound(address)
        override fun onMapReadyCallback(mapboxMap: MapboxMap) = this@MapBoxBaseFragment.onMapReadyCallback(mapboxMap)
    }
    /**
     * Delegates to the helper's own property, so writing it here changes the value animateMarker
     * reads when it decides on the top padding.
     */
    var isGroup by map::isGroup

    /**
     * Runs before the helper calls getMapAsync, so whatever getMapBoxView returns should already
     * be in place when this returns.
     */
    protected abstract fun onFragmentReady(view: View, savedInstanceState: Bundle?)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onFragmentReady(view, savedInstanceState)
        // The map follows the view's lifecycle, so the MapView is destroyed while it still exists.
        map.onViewCreated(viewLifecycleOwner)
    }

    /**
     * Passes the result to the helper's current PermissionsManager, which then calls back into
     * onPermissionResult.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        map.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Low memory and saved state are not lifecycle events, so they are forwarded to the MapView by
     * hand here, while the others come through the lifecycle observer.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        getMapBoxView()?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        getMapBoxView()?.onSaveInstanceState(outState)
    }

    /**
     * Thin pass-throughs that expose the helper's map operations to subclasses; the default zoom
     * of 15.0 matches the helper's own default.
     */
    fun getCurrentLatLng() = map.getCurrentLatLng()
    fun fetchAddress(latLng: LatLng?) = map.fetchAddress(latLng)
    fun animateToCurrentLocation(zoom: Double = 15.0) = map.animateToCurrentLocation(zoom)
    fun toggleMapStyle() = map.toggleMapStyle()
    fun addOrUpdateMarker(user: User, latLng: LatLng, isGroup: Boolean, currentId: String?, markerType: MarkerType) =
        map.addOrUpdateMarker(user, latLng, isGroup, currentId, markerType)
    fun getDirectionForUser(user: User) = map.getDirectionForUser(user)
    fun startNavigation() = map.startNavigation()
    fun findMarkerDataByUser(user: User) = map.findMarkerDataByUser(user)
    fun animateToCurrentUser(user: User) = map.animateToCurrentUser(user)
    fun updateMarkerColor(user: User?, markerType: MarkerType) = map.updateMarkerColor(user, markerType)
    fun saveLastLocation(user: User?) = map.saveLastLocation(user)
    fun removeMarkers(currentId: String?) = map.removeMarkers(currentId)
}

/**
 * The map logic MapBoxBaseFragment and MapboxBaseActivity share over their host's MapView: style,
 * location component, markers, address, route and distance. onViewCreated starts it once the
 * host's MapView exists; from then on it follows the given lifecycle.
 */
abstract class MapBoxHelper : OnMapReadyCallback, PermissionsListener, LifecycleObserver {
    /**
     * When true, animateMarker adds 150 of top padding to the camera.
     */
    var isGroup: Boolean = false
    abstract fun getMapBoxView(): MapView?
    abstract fun requireActivity(): Activity
    abstract val viewModel: MapViewModel
    abstract fun onAddressFound(address: String?)
    abstract fun onMapReadyCallback(mapboxMap: MapboxMap)
    /**
     * Set in onViewCreated, so fetchAddress must not run before that, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var resultReceiver: AddressResultReceiver

    /**
     * Handler() is built in onViewCreated with no looper argument, so results are posted to the
     * looper of the thread that called it.
     */
    private inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            val address = resultData.getString(FetchLocationAddressIntentService.RESULT_DATA_KEY)
            // Only a success forwards the address. A failure drops it.
            if (resultCode == FetchLocationAddressIntentService.SUCCESS_RESULT) {
                onAddressFound(address)
            }
        }
    }

    /**
     * Replaced in enableLocationComponent just before a request, so onRequestPermissionsResult
     * always reaches the manager that made the latest request.
     */
    private var permissionManager: PermissionsManager = PermissionsManager(this)
    /**
     * Stays null until onMapReady; any method that needs it returns or does nothing before then.
     */
    private var mapboxMap: MapboxMap? = null
    private var markerViewManager: MarkerViewManager? = null
    /**
     * True matches the streets style that onMapReady loads first.
     */
    private var isStreetsStyle = true

    private var markerView: MarkerView? = null
    /**
     * Holds one entry per user _id, because addOrUpdateMarker only adds an entry when none exists
     * for that id; currentId groups the entries for removeMarkers.
     */
    private val markersList = mutableListOf<MarkerData>()



    /**
     * The receiver is created before anything can call fetchAddress. getMapAsync later calls
     * onMapReady, and the observer then forwards the view lifecycle events to the MapView.
     */
    fun onViewCreated(lifecycleOwner: LifecycleOwner) {
        resultReceiver = AddressResultReceiver(Handler())
        getMapBoxView()?.getMapAsync(this)
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * Everything in the style callback runs only after the streets style has loaded, because the
     * location component needs the loaded Style. The host callback comes last, so the host
     * receives a map that is fully set up.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap
        mapboxMap.setStyle(Style.Builder().fromUri("mapbox://styles/mapbox/streets-v11")) { style ->
            markerViewManager = MarkerViewManager(getMapBoxView(), mapboxMap)
            markerViewManager?.onCameraDidChange(true)
            enableLocationComponent(style)
            mapboxMap.uiSettings.setAllGesturesEnabled(true)
            // The compass image is replaced and moved to the bottom-end corner only when the
            // drawable resolves; otherwise the default compass stays.
            val compassDrawable =  ContextCompat.getDrawable(requireActivity(), R.drawable.icon_map_compass)
            if (compassDrawable != null) {
                mapboxMap.uiSettings.setCompassImage(compassDrawable)
                mapboxMap.uiSettings.setCompassGravity(Gravity.END or Gravity.BOTTOM)
            }
            onMapReadyCallback(mapboxMap)
        }
    }

    /**
     * Returns null before the map is ready or while the location component has no last known
     * location, for example when permission was never granted.
     */
    fun getCurrentLatLng(): LatLng? {
        val locationComponent: LocationComponent? = mapboxMap?.locationComponent
        val lastKnowLoc = locationComponent?.lastKnownLocation
        return if (lastKnowLoc != null) LatLng(lastKnowLoc.latitude, lastKnowLoc.longitude) else null

    }
    /**
     * Example: two markers stored under id "a" plus a known own location give three points, and
     * the camera fits them with 10 px of padding; a single "a" marker with no own location leaves
     * the camera where it is.
     */
    fun centerCameraPosition(currentId: String?) {
        val markerPositions =
            markersList.filter { it.currentId == currentId }.mapNotNull { it.latLng }.toMutableList()
        getCurrentLatLng()?.let { markerPositions.add(it) }

        // Bounds cover the markers of this id plus the own location, when known; they need two
        // points at least.
        if (markerPositions.size < 2) return
        val latLngBounds = LatLngBounds.Builder().includes(markerPositions).build()
        val padding = 10

        mapboxMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding))
    }

    /**
     * The else belongs to the permission check, so a null style does nothing at all. A missing
     * permission starts a request, and a grant comes back through onPermissionResult, which calls
     * this again with the map's current style.
     */
    private fun enableLocationComponent(style: Style?) {
        if (style != null) if (PermissionsManager.areLocationPermissionsGranted(requireActivity())) {

            // The accuracy circle is drawn in the app's primary color.
            val customColor =
                ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
            val customLocationComponentOptions =
                LocationComponentOptions.builder(requireActivity()).trackingGesturesManagement(true)
                    .accuracyColor(customColor)
                    .build()

            val locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(requireActivity(), style)
                    .locationComponentOptions(customLocationComponentOptions).build()

            // Activation must come before enabling and setting the modes.
            mapboxMap?.locationComponent?.apply {
                activateLocationComponent(locationComponentActivationOptions)
                isLocationComponentEnabled = true
                cameraMode = CameraMode.TRACKING_GPS
                renderMode = RenderMode.COMPASS

            }
        } else {
            // A fresh manager is made for each request, and onRequestPermissionsResult forwards to
            // it.
            permissionManager = PermissionsManager(this)
            permissionManager.requestLocationPermissions(requireActivity())
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only shows a toast; it does not change the request itself.
     */
    override fun onExplanationNeeded(permissionsToExplain: MutableList<String>?) {
        Toast.makeText(requireActivity(), "Access to location is required", Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * On grant this calls back in with the map's current style, which does nothing if no style is
     * loaded yet.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            enableLocationComponent(mapboxMap?.style)
        } else {
            Toast.makeText(requireActivity(), "Access to location is required", Toast.LENGTH_SHORT)
                .show()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        getMapBoxView()?.onStart()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        // The drawn route is stopped before the MapView it is drawn on.
        navigationMapRoute?.onStop()
        getMapBoxView()?.onStop()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        getMapBoxView()?.onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        getMapBoxView()?.onResume()
    }

    /**
     * The route is removed before the map view is destroyed, while the view is still attached.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        navigationMapRoute?.removeRoute()
        markerViewManager?.onDestroy()
        getMapBoxView()?.onDestroy()
    }

    /**
     * The service replies through resultReceiver, and only a success result reaches
     * onAddressFound. A null latLng puts null coordinate extras into the intent.
     */
    fun fetchAddress(latLng: LatLng?) {
        val intent = Intent(requireActivity(), FetchLocationAddressIntentService::class.java)
        intent.putExtra(FetchLocationAddressIntentService.RECEIVER, resultReceiver)
        intent.putExtra(FetchLocationAddressIntentService.EXTRA_LNG, latLng?.longitude)
        intent.putExtra(FetchLocationAddressIntentService.EXTRA_LAT, latLng?.latitude)
        requireActivity().startService(intent)
    }

    /**
     * Returns silently with no map or no location fix. Otherwise the camera flies to the fix and
     * an address lookup starts, so onAddressFound fires later with that address.
     */
    fun animateToCurrentLocation(zoom: Double = 15.0) {
        val locationComponent: LocationComponent = mapboxMap?.locationComponent ?: return
        val lastKnowLoc = locationComponent.lastKnownLocation ?: return
        val selectLocation = LatLng(lastKnowLoc.latitude, lastKnowLoc.longitude)
        animateMarker(selectLocation, zoom)
        fetchAddress(selectLocation)
    }

    /**
     * The camera turns to bearing 180 and tilt 30 over a 3000 ms animation; with isGroup, a top
     * padding of 150 moves the focus point lower on the screen.
     */
    private fun animateMarker(selectedLatlng: LatLng?, zoom: Double = 15.0) {
        val position = CameraPosition.Builder()
            .target(selectedLatlng)
            .zoom(zoom)
            .bearing(180.0)
            .tilt(30.0)

        if (isGroup) position.padding(0.0, 150.0, 0.0, 0.0)

        mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()), 3000)
    }

    /**
     * onMapReady loads streets, so the first call switches to satellite. The new style is set
     * without a callback, so the location component is not re-enabled here.
     */
    fun toggleMapStyle() {

        if (isStreetsStyle) {
            mapboxMap?.setStyle(Style.Builder().fromUri("mapbox://styles/mapbox/satellite-v9"))
        } else {
            mapboxMap?.setStyle(Style.Builder().fromUri("mapbox://styles/mapbox/streets-v11"))
        }
        isStreetsStyle = !isStreetsStyle
    }

    /**
     * The view is inflated without a parent, so its layout params are set here. If
     * markerViewManager is still null because the style has not loaded, the view is returned but
     * never shown or recorded.
     */
    private fun addMarker(
        user: User, markerLatLng: LatLng, isGroup: Boolean, currentUserId: String?, markerType: MarkerType
    ): View {
        val markerView = LayoutInflater.from(requireActivity()).inflate(R.layout.m_marker_layout,
            null)
        markerViewManager?.apply {
            markerView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val userImageView = markerView.findViewById<RoundedImageView>(R.id.user_dp)
            userImageView.loadImage(user._id)
            markerView.findViewById<TextView>(R.id.tvName).text =
                "${user.firstname} ${user.lastname}"
            // The tag carries the user, so code holding only the marker view can read it back.
            markerView.tag = user
            MarkerView(
                markerLatLng, markerView
            ).apply {
                this@MapBoxHelper.markerView = this
                addMarker(this)
                // The type is stored as the MarkerType name, and getMarkerType turns it back into
                // a MarkerType in removeMarkers.
                markersList.add(MarkerData(this,
                    markerView,
                    user,
                    markerLatLng,
                    true,
                    isGroup,
                    currentUserId,
                    markerType.name))
            }

        }
        return markerView
    }

    private fun hasMarkerData(userId: Long): Boolean {
        return markersList.any { it.user?._id == userId }
    }

    /**
     * For the entry of this user, this moves the marker, moves it to currentId if needed, updates
     * position and user, marks it live and tints it with update_on. An exception inside the block
     * is caught, and the view is still returned.
     */
    private fun updateMarkerData(
        user: User,
        markerLatLng: LatLng,
        currentId: String?,
    ): View? {
        if (markersList.isEmpty()) return null
        val filteredList =
            markersList.filter { it.user?._id == user._id }.map {
                try {
                    it.markerView?.setLatLng(markerLatLng)

                    // A marker recorded under another id was taken off the map when this id was
                    // selected, so it moves to this id and goes back on the map.
                    if (it.currentId != currentId) {
                        it.currentId = currentId
                        it.markerView?.let { markerView -> markerViewManager?.addMarker(markerView) }
                    }
                    with(it) {
                        this.latLng = markerLatLng
                        this.user = user
                        this.islive = true
                    }
                    it.view?.findViewById<RelativeLayout>(R.id.rl_marker)
                        ?.setBackgroundTintList(ContextCompat.getColorStateList(requireActivity(),
                            R.color.update_on))
                    it.view?.findViewById<LinearLayout>(R.id.llTop)
                        ?.setBackgroundTintList(ContextCompat.getColorStateList(requireActivity(),
                            R.color.update_on))
                    it.view
                } catch (ex: Exception) {
                    it.view
                }
            }

        // single() needs exactly one match; addOrUpdateMarker only calls this after hasMarkerData
        // found one, and the one-entry-per-user rule keeps it at one.
        return filteredList.single()
    }

    /**
     * Markers are matched by user _id, not by currentId, so a user who is already shown under
     * another id is updated and moved to the new id instead of being added twice.
     */
    fun addOrUpdateMarker(
        user: User, latLng: LatLng, isGroup: Boolean, currentId: String?, markerType: MarkerType
    ): View? {
        return if (hasMarkerData(user._id)) updateMarkerData(user,
            latLng, currentId) else addMarker(user,
            latLng,
            isGroup,
            currentId,
            markerType)
    }

    /**
     * Created with the first route that arrives, then reused: each later route first removes the
     * one drawn before.
     */
    private var navigationMapRoute: NavigationMapRoute? = null
    private var currentRoutes: DirectionsRoute? = null

    /**
     * Returns silently when the map, the own location fix, or the user's marker position is
     * missing.
     */
    fun getDirectionForUser(user: User) {

        val locationComponent = mapboxMap?.locationComponent ?: return
        val myLocation = locationComponent.lastKnownLocation ?: return
        val origin = Point.fromLngLat(myLocation.longitude, myLocation.latitude)

        val toLatLng = findMarkerDataByUser(user)?.latLng
        if (toLatLng != null) {
            val destination = Point.fromLngLat(toLatLng.longitude, toLatLng.latitude)

            getRoute(origin, destination)
        } else {
            return
        }

    }

    private fun getRoute(origin: Point, destination: Point) {

        // The access token is forced non-null with !!, so a missing Mapbox token throws a
        // NullPointerException here.
        NavigationRoute.builder(requireActivity()).accessToken(Mapbox.getAccessToken()!!)
            .origin(origin).destination(destination).build()
            .getRoute(object : Callback<DirectionsResponse?> {
                override fun onResponse(
                    call: Call<DirectionsResponse?>, response: Response<DirectionsResponse?>,
                ) {
                    // The answer may come after the user left the screen, with the map gone.
                    val mapView = getMapBoxView() ?: return
                    if (response.body() == null || response.body()?.routes()
                            .isNullOrEmpty()
                    ) {
                        requireActivity().toast("No route found")
                        return
                    }

                    // Only the first route is kept; startNavigation uses it too.
                    currentRoutes = response.body()!!.routes()[0]
                    if (navigationMapRoute != null) navigationMapRoute?.removeRoute() else {
                        navigationMapRoute = NavigationMapRoute(null,
                            mapView,
                            mapboxMap!!,
                            R.style.NavigationMapRoute)
                    }
                    navigationMapRoute?.addRoute(currentRoutes)
                }

                // Like onResponse, this shows nothing once the map view is gone.
                override fun onFailure(call: Call<DirectionsResponse?>, throwable: Throwable) {
                    if (getMapBoxView() == null) return
                    requireActivity().toast("Error")
                }
            })
    }

    /**
     * Does nothing until getRoute has stored a route; shouldSimulateRoute(false) means navigation
     * follows real location updates.
     */
    fun startNavigation() {
        if (currentRoutes != null) {
            val options = NavigationLauncherOptions.builder()
                .directionsRoute(currentRoutes)
                .shouldSimulateRoute(false)
                .build()

            NavigationLauncher.startNavigation(requireActivity(), options)
        }
    }

    /**
     * Returns the first entry whose user _id matches, or null when that user has no marker.
     */
    fun findMarkerDataByUser(user: User): MarkerData? {
        return markersList.find { it.user?._id == user._id }
    }

    /**
     * The callback is never invoked when there is no map or no location fix.
     */
    fun calculateDistance(latLng: LatLng?, function: (String) -> Unit) {
        val locationComponent = mapboxMap?.locationComponent ?: return
        val myLocation = locationComponent.lastKnownLocation ?: return
        val myLatLng = LatLng(myLocation.latitude, myLocation.longitude)

        Utils.distance(myLatLng, latLng, function)
    }

    /**
     * Uses animateMarker's default zoom of 15, and does nothing when the user has no marker.
     */
    fun animateToCurrentUser(user: User) {
        findMarkerDataByUser(user)?.let { markerData ->
            animateMarker(markerData.latLng)

        }
    }

    /**
     * ENABLE maps to update_on, LAST to last_location and DISABLE to update_off. The entry's
     * stored type string is not changed, and islive becomes false for every type, ENABLE included.
     */
    fun updateMarkerColor(user: User?, markerType: MarkerType) {
        val markerData = markersList.firstOrNull { it.user?._id == user?._id }

        markerData?.user = user

        val colorStateList = when (markerType) {
            MarkerType.ENABLE -> ContextCompat.getColorStateList(requireActivity(),
                R.color.update_on)

            MarkerType.LAST -> ContextCompat.getColorStateList(requireActivity(),
                R.color.last_location)

            MarkerType.DISABLE -> ContextCompat.getColorStateList(requireActivity(),
                R.color.update_off)
        }

        markerData?.view?.findViewById<RelativeLayout>(R.id.rl_marker)
            ?.setBackgroundTintList(colorStateList)
        markerData?.view?.findViewById<LinearLayout>(R.id.llTop)
            ?.setBackgroundTintList(colorStateList)
        markerData?.islive = false
    }

    /**
     * Saves only when the user, its entry, the entry's position and its currentId are all
     * non-null; the stored type is the entry's type string.
     */
    fun saveLastLocation(user: User?) {
        val markerData = markersList.firstOrNull { it.user?._id == user?._id }
        if (user != null && markerData != null) {
            markerData.latLng?.let { latLng ->
                markerData.currentId?.let { currentId ->
                    viewModel.saveLastLocation(
                        LastLocation(user,
                            latLng.latitude,
                            latLng.longitude,
                            markerData.isGroup,
                            currentId,
                            markerData.type
                        )
                    )
                }
            }
        }
    }

    private fun isMarkerAddedByCurrentId(currentUserId: String?): Boolean {
        return markersList.any { it.currentId == currentUserId }
    }

    private fun findByCurrentId(currentUserId: String?): MarkerData? {
        return markersList.firstOrNull { it.currentId == currentUserId }
    }

    /**
     * Switches the visible group: every marker leaves the map, and only the entries under
     * currentId come back, recolored from their stored type. Example: going from "g1" to "g2" when
     * "g2" has entries animates to the first of them; when it has none, the saved last locations
     * for "g2" are loaded instead.
     */
    fun removeMarkers(currentId: String?) {
        markersList.forEach {
            it.markerView?.let { markerView -> markerViewManager?.removeMarker(markerView) }
        }
        markersList.filter { it.currentId == currentId }.forEach {
            it.markerView?.let { markerView ->
                markerViewManager?.addMarker(markerView)
                updateMarkerColor(it.user, getMarkerType(it.type))
            }
        }
        if (isMarkerAddedByCurrentId(currentId)) findByCurrentId(currentId)?.user?.let {
            animateToCurrentUser(it)
        }
        if (!isMarkerAddedByCurrentId(currentId)) {
            // Each saved user already in the list by _id is updated and moved to this id, which
            // tints it update_on, and the next call then recolors it to last_location.
            viewModel.findAllLastLocationById(currentId) { lastLocations ->
                lastLocations.forEach {
                    addOrUpdateMarker(it.user,
                        LatLng(it.lat, it.lng),
                        it.isGroup,
                        it.id,
                        MarkerType.LAST)
                    updateMarkerColor(it.user, MarkerType.LAST)
                }
            }

        }
    }

    /**
     * A null or unknown type string falls back to LAST.
     */
    private fun getMarkerType(type: String?): MarkerType {
        return when (type) {
            MarkerType.ENABLE.name -> MarkerType.ENABLE
            MarkerType.DISABLE.name -> MarkerType.DISABLE
            else -> MarkerType.LAST
        }
    }
}
