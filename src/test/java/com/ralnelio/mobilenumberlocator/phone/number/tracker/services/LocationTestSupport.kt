package com.ralnelio.mobilenumberlocator.phone.number.tracker.services

import android.Manifest
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.ComponentName
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.TimeLimitBottomSheet
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalTime
import java.util.Locale

/**
 * What the map and sharing tests share: the device's position and fixes, the tracking service as
 * Android runs it, and the addresses the Geocoder knows.
 */
object LocationTestSupport {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A GPS fix; without accuracy (and speed) when the receiver can't tell them. */
    fun fix(lat: Double, lng: Double, accurate: Boolean = true) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis()
        if (accurate) {
            accuracy = 5f
            speed = 1f
        }
    }

    /** Grants what the screens ask for and puts the device here, as its GPS would. */
    fun placeDevice(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(lat, lng))
    }

    /** The next intent the app started for this service, skipping others. */
    fun startedService(service: Class<*>): Intent {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: error("${service.simpleName} was not started")
            if (intent.component?.className == service.name) return intent
        }
    }

    /** Runs the tracking service the app started, and lets screens bind to it. */
    fun runTrackingService(): LocationUpdateService {
        val intent = startedService(LocationUpdateService::class.java)
        val service = Robolectric.buildService(LocationUpdateService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationUpdateService::class.java), service.onBind(intent))
        return service
    }

    /** Hands the service a fix, as the fused location provider does. */
    fun LocationUpdateService.deliver(location: Location) {
        val callback = LocationUpdateService::class.java.getDeclaredField("mLocationCallback")
            .apply { isAccessible = true }.get(this) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(location)))
    }

    /** Picks a time limit in the sheet the switch opened: a listed entry, or a time of day in the picker, now less some minutes. */
    fun pickTime(host: FragmentManager, position: Int, minutesEarlier: Int = 0) {
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        settle()
        val sheet = host.findFragmentByTag("timelimitdialog") as TimeLimitBottomSheet
        val times = sheet.requireView().findViewById<RecyclerView>(R.id.rv_times)
        AppTestSupport.waitFor("the time limits") { settle(); times.findViewHolderForAdapterPosition(position) != null }
        times.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        if (position == 0) (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            if (minutesEarlier > 0) LocalTime.now().minusMinutes(minutesEarlier.toLong()).let { updateTime(it.hour, it.minute) }
        }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Whether a share with this friend or group is stored, as the app's repository tells it. */
    fun isSharing(remoteId: String): Boolean {
        var answer: Boolean? = null
        GlobalContext.get().get<MapRepository>().isLocationEnable(remoteId) { answer = it }
        AppTestSupport.waitFor("the stored shares") { answer != null }
        return answer!!
    }

    /** Runs the address lookups the maps started, on this thread, in the order they were started. */
    fun runAddressLookups() {
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == FetchLocationAddressIntentService::class.java.name }
            .forEach { Robolectric.buildIntentService(FetchLocationAddressIntentService::class.java, it).create().handleIntent() }
    }
}

/** The Geocoder, as one address book for every Geocoder the app makes (the stock shadow keeps one per instance). */
@Implements(Geocoder::class)
class AddressBook {
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
        places.filter { Math.abs(it.latitude - lat) < 0.01 && Math.abs(it.longitude - lng) < 0.01 }.take(max)

    @Implementation
    fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(places.filter { it.getAddressLine(0).contains(name, true) }.take(max))

    companion object {
        val places = mutableListOf<Address>()

        fun add(line: String, lat: Double, lng: Double) = places.add(Address(Locale.US).apply {
            setAddressLine(0, line)
            latitude = lat
            longitude = lng
        })
    }
}
