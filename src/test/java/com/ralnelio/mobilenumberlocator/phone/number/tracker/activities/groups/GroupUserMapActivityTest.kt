/*
 * Tests the group map screen with Ann on the device and Bob on a test socket. openGroupMap places
 * the device, logs Ann in through the login screen, starts tracking, and opens the map from the
 * dashboard's group page, keeping that page for later checks. The first test shares Ann's location
 * with the group and watches Bob's socket. The second test has Bob share with the group and checks
 * markers, the member strip, camera moves, distance, route and the grey marker once the share
 * stops. Private map state is read through reflection.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport.waitFor
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.UserItemAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.MapBoxHelper
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.MapboxBaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.GroupMapFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.deliver
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.fix
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.isSharing
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.pickTime
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.placeDevice
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runTrackingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A group's map screen: my share with the group, and a member's share with distance and route. */
@RunWith(RobolectricTestRunner::class)
class GroupUserMapActivityTest {
    /**
     * Property initializers run for each test instance, so every test gets fresh users and a fresh
     * group.
     */
    private val ann = AppTestSupport.register("Ann")
    private val bob = AppTestSupport.register("Bob")
    private val hikers = AppTestSupport.createGroup("Hikers", ann, bob)

    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * Set by openGroupMap. The second test reads its map fragment after opening the screen.
     */
    private lateinit var page: GroupMapFragment

    private fun openGroupMap(): GroupUserMapActivity {
        // The device sits at 51.5, -0.12. This is the position the camera returns to for Ann and
        // the point the distance is measured from.
        placeDevice(51.5, -0.12)
        AppTestSupport.logInOnTheLoginScreen(ann)
        runTrackingService()
        // The dashboard's group page opens the current group's map from its picture.
        page = AppTestSupport.dashboardPage()
        // The page picks up the current group asynchronously, so the test waits for its title
        // before tapping the picture.
        waitFor("the current group") { page.requireView().findViewById<TextView>(R.id.tv_group_name).text == "Hikers" }
        page.requireView().findViewById<View>(R.id.iv_group_pic).performClick()
        val started = shadowOf(page.requireActivity()).nextStartedActivity
        // The tap must start the group map screen, and the test builds that screen from the same
        // intent.
        assertEquals(GroupUserMapActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(GroupUserMapActivity::class.java, started).setup().get()
    }

    /** J41, J42: a share with the group sends each accurate fix to its members until the switch ends it. */
    @Test
    fun groupShareSendsFixesUntilTheSwitchStopsIt() {
        // One socket listens for both the position events and the stop event.
        val bobSocket = PartnerSocket(bob).listen("ON_GROUP_LOCATION", "ON_STOP_GROUP_LOCATION")
        val screen = openGroupMap()
        val switch = screen.findViewById<View>(R.id.sw_enable_location)

        switch.performClick()
        // Turning the switch asks for a duration, and the first option is picked before the share
        // is stored.
        pickTime(screen.supportFragmentManager, 1)
        waitFor("the share stored") { isSharing(hikers._id) }
        // a fix that tells no accuracy is dropped
        screen.locationUpdateService!!.deliver(fix(51.6, -0.2, accurate = false))
        // The first payload has latitude 51.51, which shows the inaccurate 51.6 fix was never
        // sent.
        screen.locationUpdateService!!.deliver(fix(51.51, -0.13))
        waitFor("Bob gets my position") { bobSocket.payloads("ON_GROUP_LOCATION").isNotEmpty() }
        val share = bobSocket.payloads("ON_GROUP_LOCATION").first() as JSONObject
        // The payload's socket_id is the group id, which marks the share as a group share.
        assertEquals(hikers._id, share.getString("socket_id"))
        assertEquals(51.51, share.getDouble("lat"), 1e-9)
        assertEquals(ann._id, share.getJSONObject("user").getLong("_id"))

        // A second click turns the switch off, and that must send the stop event to members.
        switch.performClick()
        waitFor("Bob told I stopped") { bobSocket.payloads("ON_STOP_GROUP_LOCATION").isNotEmpty() }
        bobSocket.close()
    }

    /**
     * J37, J43, J44, J45: after a login on the login screen, a member's share shows as a marker on the group page and the
     * group's map, with its distance, a route and navigation; stopping greys it. The map's strip lists the members.
     */
    @Test
    fun membersShareShowsWithDistanceRouteAndNavigation() {
        val bobSocket = PartnerSocket(bob)
        val screen = openGroupMap()
        val mapView = screen.findViewById<MapView>(R.id.mapView)
        // Bob's share, at 51.51, -0.13 for the group, is serialised the way the app does it, and
        // the same object is reused for the stop event.
        val share = JSONObject(LocationShare(hikers._id, 51.51, -0.13, bob, 9L).toJson()!!)
        // The map helper is private in the base activity, so it is read by reflection to see the
        // device's position.
        val map = MapboxBaseActivity::class.java.getDeclaredField("map").apply { isAccessible = true }.get(screen) as MapBoxHelper
        // Bob shares only after Ann's own location is known, because the distance and route need
        // both ends.
        waitFor("my location") { map.getCurrentLatLng() != null }

        bobSocket.emit("GROUP_LOCATION", share)
        // Markers are child views of the MapView, each tagged with the User it stands for.
        waitFor("Bob's marker") { mapView.children.any { (it.tag as? User)?._id == bob._id } }
        val pageMap = page.childFragmentManager.findFragmentByTag("mapFragment")!!.requireView() as MapView
        waitFor("Bob's marker on the group page") { pageMap.children.any { (it.tag as? User)?._id == bob._id } }
        // The page and the screen both show Bob's marker, yet the socket has exactly one
        // ON_GROUP_LOCATION listener.
        assertEquals(1, SocketApi(StorageService()).socket!!.listeners("ON_GROUP_LOCATION").size)
        val marker = mapView.children.first { (it.tag as? User)?._id == bob._id }

        // the strip's members: a tap centres the map on Bob's marker, and on my position for me
        val strip = screen.findViewById<RecyclerView>(R.id.rv_users)
        assertEquals(listOf("Ann", "Bob"), (strip.adapter as UserItemAdapter).getUsers().map { it.firstname })
        // Scrolls, measures and lays out the strip by hand, so the view holder for that position
        // is bound before it is clicked.
        fun tap(member: Int) {
            strip.scrollToPosition(member)
            strip.measure(0, 0)
            strip.layout(0, 0, 2000, 300)
            strip.findViewHolderForAdapterPosition(member)!!.itemView.findViewById<TextView>(R.id.tvName).performClick()
        }
        var camera: MapboxMap? = null
        mapView.getMapAsync { camera = it }
        // The latitude is compared exactly, so the camera must be centred on the stored
        // coordinate.
        fun cameraAt(lat: Double) = waitFor("the camera at $lat") { camera?.cameraPosition?.target?.latitude == lat }
        // Index 1 is Bob, so the camera goes to his 51.51. Index 0 is Ann, so it returns to the
        // device's 51.5.
        tap(1)
        cameraAt(51.51)
        tap(0)
        cameraAt(51.5)
        screen.findViewById<View>(R.id.tv_group_name).performClick()
        val details = Robolectric.buildActivity(GroupDetailActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // The details screen opened from the map's title shows the group's two members.
        assertEquals("2 participants", details.findViewById<TextView>(R.id.tv_total_users).text.toString())

        marker.findViewById<View>(R.id.rl_marker).performClick()
        // From 51.5, -0.12 to 51.51, -0.13: 0.01 degrees of latitude is about 1.11 km and 0.01
        // degrees of longitude about 0.69 km here, so the distance is about 1.31 km, shown as "1.3
        // KM".
        waitFor("Bob's distance") { screen.findViewById<TextView>(R.id.tv_distance).text.toString() == screen.getString(R.string.distance_text, "1.3 KM") }

        marker.findViewById<View>(R.id.ivDirection).performClick()
        val drawn = MapBoxHelper::class.java.getDeclaredField("navigationMapRoute").apply { isAccessible = true }
        waitFor("the route") { (drawn.get(map) as NavigationMapRoute?)?.routes?.isNotEmpty() == true }
        // The route is checked at about 1310 m, within 10 m, which matches the 1.31 km worked out
        // for the marker's distance.
        assertEquals(1310.0, (drawn.get(map) as NavigationMapRoute).routes.single().distance()!!, 10.0)
        // The navigation button is clicked only to run its path. Nothing is asserted for it.
        marker.findViewById<View>(R.id.ivNavigation).performClick()

        bobSocket.emit("STOP_GROUP_LOCATION", share)
        // On the stop event the marker stays on the map, but its background tint turns to the
        // update_off colour.
        waitFor("Bob's marker greyed") {
            marker.findViewById<View>(R.id.rl_marker).backgroundTintList?.defaultColor == screen.getColor(R.color.update_off)
        }
        bobSocket.close()
    }
}
