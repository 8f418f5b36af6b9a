/*
 * Checks that the app moving to the background and back reaches a chat partner as
 * ON_USER_ONLINE_STATUS events. Bob's socket listens while Ann is online and a single screen is
 * moved through its lifecycle.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils

import android.os.Looper
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.RateAppActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J16: the app going to the background and back tells the user's partners, who see ON_USER_ONLINE_STATUS. */
@RunWith(RobolectricTestRunner::class)
class MobileNumberTrackerAppTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun partnersSeeTheUserGoOfflineInTheBackgroundAndOnlineAgain() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        ApiService().conversationApi.createConversation(ConversationFriend(ann, bob)).execute()
        val partner = PartnerSocket(bob).listen("ON_USER_ONLINE_STATUS")
        AppTestSupport.goOnline(ann)
        // Waits until any received status carries Ann's _id and the given online flag.
        fun seen(online: Boolean) = AppTestSupport.waitFor("online=$online") {
            partner.payloads("ON_USER_ONLINE_STATUS").any { (it as JSONObject).getLong("_id") == ann._id && it.getBoolean("online") == online }
        }

        val screen = Robolectric.buildActivity(RateAppActivity::class.java).setup()
        seen(true)
        // Clearing the first event means the final true check can pass only on a new event.
        partner.received.clear()
        // Pausing and stopping the only screen moves the app to the background.
        screen.pause().stop()
        // ProcessLifecycleOwner reports the stop a moment later, in case an other screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        seen(false)
        screen.start().resume()
        seen(true)
        partner.close()
    }
}
