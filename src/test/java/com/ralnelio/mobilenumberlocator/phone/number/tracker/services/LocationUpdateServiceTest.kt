package com.ralnelio.mobilenumberlocator.phone.number.tracker.services

import android.os.Looper
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.FriendMapFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.deliver
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.fix
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.isSharing
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.pickTime
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.placeDevice
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runTrackingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Live location sharing as the sharer's app runs it: the screens start it, the service sends the fixes. */
@RunWith(RobolectricTestRunner::class)
class LocationUpdateServiceTest {
    private val ann = AppTestSupport.register("Ann")
    private val bob = AppTestSupport.register("Bob")

    @After
    fun tearDown() = AppTestSupport.reset()

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** J40, J42: a 1 minute share with a friend sends each fix; the switch ends it, and so does its end time. */
    @Test
    fun friendShareSendsFixesUntilTheSwitchOrItsEndStopsIt() {
        ApiService().conversationApi.createConversation(ConversationFriend(bob, ann)).execute()
        val bobSocket = PartnerSocket(bob).listen("ON_PRIVATE_LOCATION", "ON_STOP_PRIVATE_LOCATION")
        AppTestSupport.startLoggedIn(ann)
        placeDevice(51.5, -0.12)
        val service = runTrackingService()
        val list = AppTestSupport.dashboardPage<FriendMapFragment>().conversationListFragment!!
        val rows = list.requireView().findViewById<RecyclerView>(R.id.rv_conversation)
        // row 0 is an ad slot
        AppTestSupport.waitFor("Bob's conversation") { settle(); rows.findViewHolderForAdapterPosition(1) != null }
        val switch = { rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Switch>(R.id.sw_enable_location) }

        switch().performClick()
        pickTime(list.childFragmentManager, 1)
        AppTestSupport.waitFor("the share stored") { isSharing(bob._id.toString()) }
        service.deliver(fix(51.51, -0.13))
        AppTestSupport.waitFor("Bob gets my position") { bobSocket.payloads("ON_PRIVATE_LOCATION").isNotEmpty() }
        val share = bobSocket.payloads("ON_PRIVATE_LOCATION").single() as JSONObject
        // sent to Bob, it reaches him with my _id, the other party of his conversation
        assertEquals(ann._id.toString(), share.getString("socket_id"))
        assertEquals(51.51, share.getDouble("lat"), 1e-9)
        assertEquals(ann._id, share.getJSONObject("user").getLong("_id"))

        switch().performClick()
        AppTestSupport.waitFor("Bob told I stopped") { bobSocket.payloads("ON_STOP_PRIVATE_LOCATION").size == 1 }

        // a time limit that has already passed ends the share at the next fix
        switch().performClick()
        pickTime(list.childFragmentManager, 0)
        AppTestSupport.waitFor("the share stored") { isSharing(bob._id.toString()) }
        service.deliver(fix(51.52, -0.14))
        AppTestSupport.waitFor("Bob told it ended") { bobSocket.payloads("ON_STOP_PRIVATE_LOCATION").size == 2 }
        AppTestSupport.waitFor("my switch off") { settle(); !switch().isChecked }
        assertEquals(1, bobSocket.payloads("ON_PRIVATE_LOCATION").size)

        // a time of day already past today ends the share tomorrow, so the next fix is sent
        switch().performClick()
        pickTime(list.childFragmentManager, 0, minutesEarlier = 1)
        AppTestSupport.waitFor("the share stored") { isSharing(bob._id.toString()) }
        service.deliver(fix(51.53, -0.15))
        AppTestSupport.waitFor("Bob gets my position") { bobSocket.payloads("ON_PRIVATE_LOCATION").size == 2 }
        assertEquals(2, bobSocket.payloads("ON_STOP_PRIVATE_LOCATION").size)
        bobSocket.close()
    }
}
