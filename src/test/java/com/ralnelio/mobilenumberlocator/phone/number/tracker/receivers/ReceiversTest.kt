package com.ralnelio.mobilenumberlocator.phone.number.tracker.receivers

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupChatActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationTestSupport.runTrackingService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationUpdateService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the app hears from the system: the device booting and the network changing. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    /** J47: after a boot the tracking service starts again in the foreground, asked for location updates. */
    @Test
    fun bootRestartsTheTrackingService() {
        val app = AppTestSupport.startLoggedIn(AppTestSupport.register("Ann"))
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).peekNextStartedService()!!.getBooleanExtra(LocationUpdateService.EXTRA_START_LOCATION_UPDATE, false))
        assertNotNull(shadowOf(runTrackingService()).lastForegroundNotification)
    }

    /** J48: a network change reaches an open group chat, which joins its group's room again. */
    @Test
    fun networkChangeRejoinsTheOpenGroupChat() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val group = AppTestSupport.createGroup("Hikers", ann, bob)
        val bobSocket = PartnerSocket(bob)
        AppTestSupport.goOnline(ann)
        val chat = Robolectric.buildActivity(GroupChatActivity::class.java, Intent().putExtra("extra_group", group)).setup().get()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // typing reaches only the sockets in the group's room; Bob types until the join has landed
        AppTestSupport.waitFor("Bob typing") {
            bobSocket.emit("USER_TYPING", JSONObject().put("roomId", group._id).put("isTyping", true)
                .put("user", JSONObject().put("_id", bob._id).put("firstname", "Bob")))
            chat.findViewById<View>(R.id.tv_typing).visibility == View.VISIBLE
        }
        bobSocket.close()
    }
}
