/*
 * Ann and Bob are registered on the stub backend; Ann connects a plain socket.io client while
 * Bob's process is started again logged in and his tracking service is run, stopped and run again.
 * Ann then emits a PRIVATE_LOCATION share to Bob. The test opens the profile, follows its history
 * row into LocationHistoryActivity and polls the list until it holds exactly one track with one
 * point at latitude 51.51. A second look after a pause makes sure that no late copy of the share
 * added a row.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.HistoryAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.TrackingWithPoints
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runTrackingService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The history of live locations friends shared with me, as the tracking service keeps them. */
@RunWith(RobolectricTestRunner::class)
class LocationHistoryActivityTest {

    /**
     * reset stops Koin, clears the socket statics and closes the database, so the next
     * startLoggedIn begins clean.
     */
    @After
    fun tearDown() = AppTestSupport.reset()

    /** J46: a friend's share received on the socket is listed, from the profile's history row, as their track with its point. */
    @Test
    fun receivedShareIsListedAsTheFriendsTrack() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val annSocket = PartnerSocket(ann)
        // startLoggedIn stores Bob before rerunning onCreate, so the app's socket is built for
        // Bob's _id.
        AppTestSupport.startLoggedIn(bob)
        // the tracking service was stopped once and started again: the share still counts once
        runTrackingService().onDestroy()
        MobileNumberTrackerApp.instance.startService()
        runTrackingService()
        // The share is emitted only once Bob's socket is up, so that it cannot be missed.
        AppTestSupport.waitFor("my socket") { SocketApi(StorageService()).isConnected() }
        // The share is addressed to Bob's _id with Ann as its user; 51.51 is the latitude the list
        // must show later.
        annSocket.emit("PRIVATE_LOCATION", JSONObject(LocationShare(bob._id.toString(), 51.51, -0.13, ann, 7L).toJson()!!))

        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.cns_history).performClick()
        // The history screen is built from the Intent the profile started, so any extras it passes
        // are kept.
        val list = Robolectric.buildActivity(LocationHistoryActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
            .findViewById<RecyclerView>(R.id.rv_history)
        AppTestSupport.waitFor("Ann's track with its point") {
            // Each round advances the main looper's clock by 100 ms, so delayed posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (list.adapter as HistoryAdapter).items.map { it as TrackingWithPoints }
                .singleOrNull()?.locationPoints?.map { it.lat } == listOf(51.51)
        }
        // The extra wait gives a duplicate of the share time to arrive; single() below then fails
        // if one did.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val track = (list.adapter as HistoryAdapter).items.single() as TrackingWithPoints
        assertEquals(listOf(51.51), track.locationPoints.map { it.lat })
        // The track must belong to the sender, Ann, not to the receiver.
        assertEquals(ann._id, track.tracker.user._id)
        // The row shows first and last name; register always sets the last name to Test.
        assertEquals("Ann Test", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_name).text.toString())
        annSocket.close()
    }
}
