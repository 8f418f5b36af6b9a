/*
 * Drives the dashboard's friend map under Robolectric with a logged-in user and, in one case,
 * friends on the backend, and checks what the map shows and how it reacts. Each test logs in, adds
 * addresses to the AddressBook geocoder shadow, sets the device position, and then calls
 * openFriendMap. openFriendMap must come after the login, because runTrackingService raises an
 * error when no tracking service was started. The map extension finds the MapFragment inside
 * FriendMapFragment by its child tag. Asynchronous results are awaited through
 * AppTestSupport.waitFor instead of being asserted at once.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.view.children
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.camera.CameraPosition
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
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.SearchPlaces
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.AddressBook
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.placeDevice
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runAddressLookups
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runTrackingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The friend map on the dashboard over the Mapbox stand-in, with a second user on the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressBook::class])
class MapFragmentTest {

    /**
     * Runs after every test so that state held by AppTestSupport does not carry into the next
     * test.
     */
    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * runTrackingService registers the service for bindService, so it has to run before the
     * dashboard page binds to it.
     */
    private fun openFriendMap(): FriendMapFragment {
        runTrackingService()
        return AppTestSupport.dashboardPage()
    }

    /**
     * The cast fails if no child fragment is tagged "mapFragment" or if that fragment is of
     * another type.
     */
    private val FriendMapFragment.map get() = childFragmentManager.findFragmentByTag("mapFragment") as MapFragment

    /**
     * J38, J39: with the location permission withdrawn the map asks for it: a denial is told, a grant shows my position
     * at once; recentred as its sheet is dragged closed and open, the streets/satellite toggle, and my address under it.
     */
    @Test
    fun mapShowsMyLocationTogglesItsStyleAndFindsMyAddress() {
        val app = AppTestSupport.startLoggedIn(AppTestSupport.register("Ann"))
        // The address sits exactly at the device's coordinates, so a lookup at 51.5, -0.12 finds
        // it inside AddressBook's 0.01 degree window.
        AddressBook.add("1 Main Street, Springfield", 51.5, -0.12)
        placeDevice(51.5, -0.12)
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // placeDevice has just granted the location permissions, so they are denied again here to
        // make the map ask for them.
        shadowOf(app).denyPermissions(*location)
        // Android answers the dashboard that asked; the request has no other way to its maps.
        fun answerTheMapsRequest(friendMap: FriendMapFragment, answer: Int) {
            val dashboard = friendMap.requireActivity()
            // The dashboard records the request asynchronously, so the shadow is polled until it
            // has one.
            AppTestSupport.waitFor("the request") { shadowOf(dashboard).lastRequestedPermission != null }
            val request = shadowOf(dashboard).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            // On a grant, the app's permissions are changed before the result is delivered so that
            // they agree with it; on a denial they stay denied.
            if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*location)
            // The same answer is given for every requested permission; for example, two
            // permissions and a grant give [GRANTED, GRANTED].
            dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
        }
        val friendMap = openFriendMap()
        answerTheMapsRequest(friendMap, PackageManager.PERMISSION_GRANTED)
        // The map gets a position only after the grant is handled, and it is the 51.5 latitude
        // that placeDevice simulated.
        AppTestSupport.waitFor("my location") { friendMap.map.getCurrentLatLng() != null }
        assertEquals(51.5, friendMap.map.getCurrentLatLng()!!.latitude, 1e-9)

        val mapView = friendMap.map.requireView() as MapView
        // The map style shows as the MapView's background colour, so two clicks on the toggle must
        // change the colour and then bring it back.
        val streets = (mapView.background as ColorDrawable).color
        friendMap.requireView().findViewById<View>(R.id.iv_map_type).performClick()
        assertNotEquals(streets, (mapView.background as ColorDrawable).color)
        friendMap.requireView().findViewById<View>(R.id.iv_map_type).performClick()
        assertEquals(streets, (mapView.background as ColorDrawable).color)

        // dragging the sheet closed zooms in on me, dragging it open again zooms out
        val motion = friendMap.requireView().findViewById<MotionLayout>(R.id.motion_layout)
        // getMapAsync answers in a callback, so the position is captured there and waited for
        // before it is returned.
        fun camera(): CameraPosition {
            var position: CameraPosition? = null
            mapView.getMapAsync { position = it.cameraPosition }
            AppTestSupport.waitFor("the camera") { position != null }
            return position!!
        }
        // Drags a finger vertically by the given number of pixels, starting 2 px inside the
        // sheet's top-left corner, with moves 16 ms apart.
        fun dragSheet(by: Float) {
            val sheet = friendMap.requireView().findViewById<View>(R.id.ll_friend_sheet)
            val x = sheet.left + 2f
            val y = sheet.top + 2f
            val down = SystemClock.uptimeMillis()
            motion.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
            // a frame is drawn after each move, as on a device, and the sheet settles over the next frames
            for (step in 1..12) {
                // Each move goes a tenth further until step 10 and then holds; with by = 600, step
                // 3 is at y + 180 and steps 10 to 12 are all at y + 600.
                motion.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16L, MotionEvent.ACTION_MOVE, x, y + by * minOf(step, 10) / 10, 0))
                motion.draw(Canvas())
            }
            // The up comes at 208 ms, 16 ms after the last move at 192 ms, and lands at the full
            // distance.
            motion.dispatchTouchEvent(MotionEvent.obtain(down, down + 208L, MotionEvent.ACTION_UP, x, y + by, 0))
            // Each draw advances the transition, and currentState stays -1 (MotionLayout's unset
            // state) until the sheet rests in a start or end state.
            AppTestSupport.waitFor("the sheet settled") { motion.draw(Canvas()); motion.currentState != -1 }
        }
        // Dragging down closes the sheet (progress 1) and zooms the camera to 15 on my latitude;
        // dragging up returns to progress 0 and zoom 13.
        dragSheet(600f)
        assertEquals(1f, motion.progress)
        assertEquals(15.0, camera().zoom, 1e-9)
        assertEquals(51.5, camera().target!!.latitude, 1e-9)
        dragSheet(-600f)
        assertEquals(0f, motion.progress)
        assertEquals(13.0, camera().zoom, 1e-9)

        // Runs the address service intents that the maps queued, then reads the address field of
        // the child fragment tagged "userFragment".
        runAddressLookups()
        val address = friendMap.childFragmentManager.findFragmentByTag("userFragment")!!.requireView()
            .findViewById<TextView>(R.id.tv_address)
        AppTestSupport.waitFor("my address") { address.text.toString() == "1 Main Street, Springfield" }

        // The permission is withdrawn again and the current dashboard page's request is denied,
        // which must bring up the toast.
        shadowOf(app).denyPermissions(*location)
        answerTheMapsRequest(AppTestSupport.dashboardPage(), PackageManager.PERMISSION_DENIED)
        AppTestSupport.waitFor("the denial told") { ShadowToast.getTextOfLatestToast() == "Access to location is required" }
    }

    /** J43, J42: the selected friend's live location shows as a marker, greyed when they stop; each friend's last location is kept and shown on their row. */
    @Test
    fun friendsShareShowsAsAMarkerUntilTheyStop() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val carl = AppTestSupport.register("Carl")
        // This conversation is created first, so it is older and is not the one the map selects.
        ApiService().conversationApi.createConversation(ConversationFriend(carl, bob)).execute()
        // the newest conversation comes first and is the one selected on the map
        ApiService().conversationApi.createConversation(ConversationFriend(bob, ann)).execute()
        // These sockets let Ann and Carl emit events as their own apps would, while Bob is the one
        // logged in.
        val annSocket = PartnerSocket(ann)
        val carlSocket = PartnerSocket(carl)
        val app = AppTestSupport.startLoggedIn(bob)
        AddressBook.add("2 Park Lane, London", 51.51, -0.13)
        placeDevice(51.5, -0.12)
        val map = openFriendMap().map
        // Waits until the selected conversation is Ann's, because Bob and Ann's conversation is
        // the newest.
        AppTestSupport.waitFor("Ann's conversation on the map") { map.getCurrentId() == ann._id.toString() }
        // Reads a user's stored last locations through the map's view model callback and waits for
        // the answer.
        fun lastLocations(of: User): List<LastLocation> {
            var kept: List<LastLocation>? = null
            map.viewModel.findAllLastLocationById(of._id.toString()) { kept = it }
            AppTestSupport.waitFor("last locations") { kept != null }
            return kept!!
        }

        // The share is addressed to Bob with Ann as its user; the map tags the marker view with
        // that user, and that tag is how the marker is found among the MapView's children.
        val share = JSONObject(LocationShare(bob._id.toString(), 51.51, -0.13, ann, 7L).toJson()!!)
        annSocket.emit("PRIVATE_LOCATION", share)
        val mapView = map.requireView() as MapView
        AppTestSupport.waitFor("Ann's marker") {
            mapView.children.any { (it.tag as? User)?._id == ann._id }
        }
        // The marker view is kept so that its tint can be checked after Ann stops.
        val marker = mapView.children.first { (it.tag as? User)?._id == ann._id }
        val carlShare = JSONObject(LocationShare(bob._id.toString(), 48.85, 2.29, carl, 8L).toJson()!!)
        carlSocket.emit("PRIVATE_LOCATION", carlShare)
        // Carl shares and then stops at once; no marker may appear for him, but his 48.85 position
        // must still be stored.
        carlSocket.emit("STOP_PRIVATE_LOCATION", carlShare)
        AppTestSupport.waitFor("Carl's last location") { lastLocations(carl).any { it.user._id == carl._id && it.lat == 48.85 } }
        assertEquals(false, mapView.children.any { (it.tag as? User)?._id == carl._id })

        // Ann stopping must tint her marker with update_off and post a notification carrying the
        // stop text.
        annSocket.emit("STOP_PRIVATE_LOCATION", share)
        AppTestSupport.waitFor("Ann's marker greyed") {
            marker.findViewById<View>(R.id.rl_marker).backgroundTintList?.defaultColor == app.getColor(R.color.update_off)
        }
        AppTestSupport.waitFor("the stop notification") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getString(Notification.EXTRA_TEXT) == "has stopped live location sharing." }
        }
        AppTestSupport.waitFor("Ann's last location") { lastLocations(ann).any { it.user._id == ann._id && it.lat == 51.51 && it.lng == -0.13 } }
        // Carl's stored rows belong only to him, so the distinct user ids come to exactly
        // [carl._id].
        assertEquals(listOf(carl._id), lastLocations(carl).map { it.user._id }.distinct())

        val rows = AppTestSupport.dashboardPage<FriendMapFragment>().conversationListFragment!!.requireView().findViewById<RecyclerView>(R.id.rv_conversation)
        AppTestSupport.waitFor("Ann's row with her last address") {
            // Each check measures the list and lays it out at 1000 by 5000 pixels so that its rows
            // exist as children before they are searched.
            rows.measure(0, 0)
            rows.layout(0, 0, 1000, 5000)
            (0 until rows.childCount).map { rows.getChildAt(it) }.any {
                // Ann's row must show her full name and, as its description, the address the
                // geocoder gives for her last location, 51.51, -0.13.
                it.findViewById<TextView>(R.id.tv_name)?.text == "Ann Test" && it.findViewById<TextView>(R.id.tv_description).text == "2 Park Lane, London"
            }
        }

        // J44: a route to Ann asked for just before her map goes answers after it, and is dropped
        marker.findViewById<View>(R.id.ivDirection).performClick()
        // The map is removed right after the direction click, so the route answer arrives after
        // the map is gone; idling the looper lets that answer run, and the test passes if nothing
        // fails.
        map.requireParentFragment().childFragmentManager.beginTransaction().remove(map).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        annSocket.close()
        carlSocket.close()
    }

    /** J49: the map's search field opens place search, which lists the addresses found for a name. */
    @Test
    fun searchFieldFindsPlacesByName() {
        AppTestSupport.startLoggedIn(AppTestSupport.register("Ann"))
        AddressBook.add("Eiffel Tower, Paris", 48.858, 2.294)
        placeDevice(51.5, -0.12)
        val friendMap = openFriendMap()
        // Robolectric only records the started intent, so the SearchPlaces activity is built from
        // that intent by hand.
        friendMap.requireView().findViewById<View>(R.id.view_searchplaces).performClick()
        val started = shadowOf(friendMap.requireActivity()).nextStartedActivity
        assertEquals(SearchPlaces::class.java.name, started.component!!.className)
        val search = Robolectric.buildActivity(SearchPlaces::class.java, started).setup().get()
        // AddressBook matches names without regard to case, so "eiffel" finds the single address
        // added for this test.
        search.findViewById<EditText>(R.id.et_place).setText("eiffel")
        search.findViewById<View>(R.id.btn_search).performClick()
        val places = search.findViewById<ListView>(R.id.lv_places).adapter
        // The adapter is filled asynchronously, so its count is waited for before the item is
        // read.
        AppTestSupport.waitFor("the places found") { places.count == 1 }
        assertEquals("Eiffel Tower, Paris", places.getItem(0))
    }
}
