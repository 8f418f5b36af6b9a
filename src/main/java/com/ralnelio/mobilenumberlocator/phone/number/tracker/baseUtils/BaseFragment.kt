package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.ResolvableApiException
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationUpdateService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.OnLocationListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.LOCATION_PERMISSION_REQUEST_CODE

/**
 * Inflates getLayoutResources(). When isAttachLocationService() is true, LocationUpdateService is
 * bound while the fragment is started; a fragment that is an OnLocationListener then gets its
 * fixes and its resolvable settings errors.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutResources(): Int

    open fun isAttachLocationService() = false

    /** The bound service, or null while unbound. */
    var locationUpdateService: LocationUpdateService? = null
        private set

    @JvmName("boundLocationUpdateService")
    fun getLocationUpdateService() = locationUpdateService

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            locationUpdateService = (binder as? LocationUpdateService.LocationServiceBinder)?.service
            (this@BaseFragment as? OnLocationListener)?.let { locationUpdateService?.setOnLocationListener(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            locationUpdateService = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayoutResources(), container, false)

    override fun onStart() {
        super.onStart()
        if (isAttachLocationService()) requireActivity().bindService(
            Intent(requireActivity(), LocationUpdateService::class.java), serviceConnection, Context.BIND_AUTO_CREATE
        )
    }

    override fun onStop() {
        if (isAttachLocationService()) {
            // A stopped fragment no longer takes fixes; the service keeps running for the others.
            if (this is OnLocationListener) locationUpdateService?.setOnLocationListener(null)
            requireActivity().unbindService(serviceConnection)
            locationUpdateService = null
        }
        super.onStop()
    }

    open fun onAddressFound(address: String?) {}

    open fun onMapReadyCallback(mapboxMap: MapboxMap) {}

    /** Shows the dialog that lets the user turn on the location settings the service needs. */
    open fun resolvableException(e: ResolvableApiException) {
        e.startResolutionForResult(requireActivity(), LOCATION_PERMISSION_REQUEST_CODE)
    }
}
