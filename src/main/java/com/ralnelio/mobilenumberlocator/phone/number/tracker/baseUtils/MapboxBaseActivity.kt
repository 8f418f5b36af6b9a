/*
 * Gives map screens a base that ties together one MapView, the location service and a
 * MapViewModel. onCreate sets getLayoutRes() as the content view. onActivityReady then runs the
 * subclass's onActivityCreated before the helper's onViewCreated. The service is bound in onStart
 * and unbound in onStop, and while it is connected this activity is its OnLocationListener. Map
 * actions and marker changes go to the single MapBoxHelper, whose callbacks lead back into this
 * activity.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.common.api.ResolvableApiException
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.MarkerType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationUpdateService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.OnLocationListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.LOCATION_PERMISSION_REQUEST_CODE
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The activity twin of MapBoxBaseFragment: shows getLayoutRes(), runs its MapView with the same
 * MapBoxHelper, hands taps on the map to onMapClick and binds LocationUpdateService while started,
 * taking its fixes.
 */
abstract class MapboxBaseActivity : BaseActivity(), OnLocationListener, MapboxMap.OnMapClickListener {

    /**
     * Returned as getLayoutResources, so BaseActivity sets it as the content view before
     * onActivityCreated runs.
     */
    abstract fun getLayoutRes(): Int

    /**
     * Called from onActivityReady, after setContentView and before the map helper starts.
     */
    abstract fun onActivityCreated(savedInstanceState: Bundle?)

    abstract fun getMapBoxView(): MapView

    abstract fun onAddressFound(address: String?)

    /** The bound service, or null while unbound. */
    var locationUpdateService: LocationUpdateService? = null
        /**
         * Only the service connection and onStop change it.
         */
        private set

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves the field null, and then no listener is set.
            locationUpdateService = (binder as? LocationUpdateService.LocationServiceBinder)?.service
            // Fixes reach this activity only while it is bound; onStop clears the listener again.
            locationUpdateService?.setOnLocationListener(this@MapboxBaseActivity)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Called when the connection is lost; if the service comes back, onServiceConnected
            // sets the field again.
            locationUpdateService = null
        }
    }

    /**
     * Koin supplies the view model lazily, and the helper reads it through its viewModel property.
     */
    private val mapViewModel: MapViewModel by viewModel()

    /**
     * One helper per activity; its overrides point it at this activity, its MapView, its view
     * model and its address callback.
     */
    private val map = object : MapBoxHelper() {
        override fun requireActivity() = this@MapboxBaseActivity
        override fun getMapBoxView() = this@MapboxBaseActivity.getMapBoxView()
        override val viewModel get() = mapViewModel
        override fun onAddressFound(address: String?) = this@MapboxBaseActivity.onAddressFound(address)
        // Once the map is ready, taps on it are delivered to this activity as a
        // MapboxMap.OnMapClickListener.
        override fun onMapReadyCallback(mapboxMap: MapboxMap) = mapboxMap.addOnMapClickListener(this@MapboxBaseActivity)
    }

    /**
     * Keeps BaseActivity's contract while subclasses implement getLayoutRes instead.
     */
    override fun getLayoutResources() = getLayoutRes()

    override fun onActivityReady(savedInstanceState: Bundle?) {
        onActivityCreated(savedInstanceState)
        // Runs after onActivityCreated, so the subclass's own setup is finished before the helper
        // starts on the map view.
        map.onViewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later,
        // so locationUpdateService stays null until then.
        bindService(Intent(this, LocationUpdateService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // The listener is detached before unbinding, so fixes stop reaching an activity that is no
        // longer started.
        locationUpdateService?.setOnLocationListener(null)
        unbindService(serviceConnection)
        // Cleared here as well, because unbindService does not call onServiceDisconnected.
        locationUpdateService = null
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper also receives the permission result, so it can act on it.
        map.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Shows the dialog that lets the user turn on the location settings the service needs. */
    override fun resolvableException(e: ResolvableApiException) {
        // The user's choice comes back under LOCATION_PERMISSION_REQUEST_CODE through
        // onActivityResult.
        e.startResolutionForResult(this, LOCATION_PERMISSION_REQUEST_CODE)
    }

    /**
     * These calls pass straight to the helper; calculateDistance hands the resulting text to
     * function.
     */
    fun fetchAddress(latLng: LatLng?) = map.fetchAddress(latLng)
    fun animateToCurrentLocation() = map.animateToCurrentLocation()
    fun animateUser(user: User) = map.animateToCurrentUser(user)
    fun toggleMapStyle() = map.toggleMapStyle()
    fun calculateDistance(latLng: LatLng?, function: (String) -> Unit) = map.calculateDistance(latLng, function)
    fun getDirectionForUser(user: User) = map.getDirectionForUser(user)
    fun startNavigation() = map.startNavigation()
    fun findMarkerDataByUser(user: User) = map.findMarkerDataByUser(user)

    /** Every marker here is a member sharing with the group, live when it arrives. */
    fun addOrUpdateMarker(user: User, latLng: LatLng) = map.addOrUpdateMarker(user, latLng, true, null, MarkerType.ENABLE)

    /** A member who stopped sharing keeps a greyed marker, no longer live. */
    fun updateMarkerIsOnline(user: User) = map.updateMarkerColor(user, MarkerType.DISABLE)

    /** The member's marker keeps the online state that the profile it opens shows. */
    fun updateUserStatus(onlineStatus: OnlineStatus) {
        // Builds a User holding only _id for the lookup; if no marker has that id, nothing
        // changes. For example, online true stores 1 on the marker's user.
        map.findMarkerDataByUser(User(_id = onlineStatus._id))?.user?.online = if (onlineStatus.online) 1 else 0
    }
}
