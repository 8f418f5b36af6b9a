package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.mapbox.mapboxsdk.maps.MapView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.MainDashboardActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.AddressBook
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.placeDevice
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runAddressLookup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runTrackingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The friend map on the dashboard over the Mapbox stand-in, with a second user on the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressBook::class])
class MapFragmentTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    private fun openFriendMap(): FriendMapFragment {
        runTrackingService()
        val activity = Robolectric.buildActivity(MainDashboardActivity::class.java).setup().get()
        return activity.supportFragmentManager.fragments.filterIsInstance<FriendMapFragment>().single()
    }

    private val FriendMapFragment.map get() = childFragmentManager.findFragmentByTag("mapFragment") as MapFragment

    /** J38, J39: my position on the map, the streets/satellite toggle, and my address under it. */
    @Test
    fun mapShowsMyLocationTogglesItsStyleAndFindsMyAddress() {
        AppTestSupport.startLoggedIn(AppTestSupport.register("Ann"))
        AddressBook.add("1 Main Street, Springfield", 51.5, -0.12)
        placeDevice(51.5, -0.12)
        val friendMap = openFriendMap()
        AppTestSupport.waitFor("my location") { friendMap.map.getCurrentLatLng() != null }
        assertEquals(51.5, friendMap.map.getCurrentLatLng()!!.latitude, 1e-9)

        val mapView = friendMap.map.requireView() as MapView
        val streets = (mapView.background as ColorDrawable).color
        friendMap.requireView().findViewById<android.view.View>(R.id.iv_map_type).performClick()
        assertNotEquals(streets, (mapView.background as ColorDrawable).color)
        friendMap.requireView().findViewById<android.view.View>(R.id.iv_map_type).performClick()
        assertEquals(streets, (mapView.background as ColorDrawable).color)

        runAddressLookup()
        val address = friendMap.childFragmentManager.findFragmentByTag("userFragment")!!.requireView()
            .findViewById<TextView>(R.id.tv_address)
        AppTestSupport.waitFor("my address") { address.text.toString() == "1 Main Street, Springfield" }
    }
}
