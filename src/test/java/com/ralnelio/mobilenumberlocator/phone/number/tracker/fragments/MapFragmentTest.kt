package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.view.children
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.mapbox.mapboxsdk.maps.MapView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.MainDashboardActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.SearchPlaces
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.AddressBook
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.placeDevice
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runAddressLookup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runTrackingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        friendMap.requireView().findViewById<View>(R.id.iv_map_type).performClick()
        assertNotEquals(streets, (mapView.background as ColorDrawable).color)
        friendMap.requireView().findViewById<View>(R.id.iv_map_type).performClick()
        assertEquals(streets, (mapView.background as ColorDrawable).color)

        runAddressLookup()
        val address = friendMap.childFragmentManager.findFragmentByTag("userFragment")!!.requireView()
            .findViewById<TextView>(R.id.tv_address)
        AppTestSupport.waitFor("my address") { address.text.toString() == "1 Main Street, Springfield" }
    }

    /** J43, J42: a friend's live location shows as a marker, greyed when they stop; their last location is kept. */
    @Test
    fun friendsShareShowsAsAMarkerUntilTheyStop() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        // Bob added Ann, so his was the conversation's last message
        ApiService().conversationApi.createConversation(ConversationFriend(bob, ann)).execute()
        val annSocket = PartnerSocket(ann)
        val app = AppTestSupport.startLoggedIn(bob)
        placeDevice(51.5, -0.12)
        val map = openFriendMap().map
        AppTestSupport.waitFor("the conversation on the map") { map.getCurrentId() == bob._id.toString() }

        val share = JSONObject(LocationShare(bob._id.toString(), 51.51, -0.13, ann, 7L).toJson()!!)
        annSocket.emit("PRIVATE_LOCATION", share)
        val mapView = map.requireView() as MapView
        AppTestSupport.waitFor("Ann's marker") {
            mapView.children.any { (it.tag as? User)?._id == ann._id }
        }
        val marker = mapView.children.first { (it.tag as? User)?._id == ann._id }

        annSocket.emit("STOP_PRIVATE_LOCATION", share)
        AppTestSupport.waitFor("Ann's marker greyed") {
            marker.findViewById<View>(R.id.rl_marker).backgroundTintList?.defaultColor == app.getColor(R.color.update_off)
        }
        AppTestSupport.waitFor("the stop notification") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getString(Notification.EXTRA_TEXT) == "has stopped live location sharing." }
        }
        var kept: List<LastLocation> = emptyList()
        AppTestSupport.waitFor("Ann's last location") {
            map.viewModel.findAllLastLocationById(bob._id.toString()) { kept = it }
            kept.any { it.user._id == ann._id && it.lat == 51.51 && it.lng == -0.13 }
        }
        annSocket.close()
    }

    /** J49: the map's search field opens place search, which lists the addresses found for a name. */
    @Test
    fun searchFieldFindsPlacesByName() {
        AppTestSupport.startLoggedIn(AppTestSupport.register("Ann"))
        AddressBook.add("Eiffel Tower, Paris", 48.858, 2.294)
        placeDevice(51.5, -0.12)
        val friendMap = openFriendMap()
        friendMap.requireView().findViewById<View>(R.id.view_searchplaces).performClick()
        val started = shadowOf(friendMap.requireActivity()).nextStartedActivity
        assertEquals(SearchPlaces::class.java.name, started.component!!.className)
        val search = Robolectric.buildActivity(SearchPlaces::class.java, started).setup().get()
        search.findViewById<EditText>(R.id.et_place).setText("eiffel")
        search.findViewById<View>(R.id.btn_search).performClick()
        val places = search.findViewById<ListView>(R.id.lv_places).adapter
        AppTestSupport.waitFor("the places found") { places.count == 1 }
        assertEquals("Eiffel Tower, Paris", places.getItem(0))
    }
}
