/*
 * Opens RemoteProfileActivity with a friend handed over under "extra_user", as a conversation
 * screen would, and checks the fields and the online status it shows. The friend object always
 * comes from the backend's conversation data, so its online flag is whatever the backend reports.
 * The status is checked once while Bob has no socket and once after his socket is connected.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.Serializable

/** J14: another user's profile, as a conversation hands its friend on. */
@RunWith(RobolectricTestRunner::class)
class RemoteProfileActivityTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * The cast to Serializable selects the Serializable overload of putExtra.
     */
    private fun open(friend: User) = Robolectric.buildActivity(RemoteProfileActivity::class.java,
        Intent().putExtra("extra_user", friend as Serializable)).setup().get()

    @Test
    fun showsTheFriendAndWhetherTheyAreOnline() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        // createConversation returns Bob as Ann's friend. Bob has no socket yet, so he is offline.
        val offline = ApiService().conversationApi.createConversation(ConversationFriend(ann, bob)).execute().body()!!.friend
        val activity = open(offline)
        assertEquals("Bob Test", activity.findViewById<TextView>(R.id.tv_name).text)
        // Unlike the own profile, the friend's phone is shown exactly as stored, with no plus
        // added.
        assertEquals(bob.phone, activity.findViewById<TextView>(R.id.tv_user_phone).text)
        assertEquals(bob.email, activity.findViewById<TextView>(R.id.tv_email).text)
        assertEquals(activity.getString(R.string.offline), activity.findViewById<TextView>(R.id.tv_status).text)
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)

        // Opening a socket for Bob is what makes the backend mark him online.
        val bobOnline = PartnerSocket(bob)
        lateinit var online: User
        AppTestSupport.waitFor("Bob online") {
            // The friend is fetched again on each poll until the backend reports online == 1.
            online = ApiService().conversationApi.findConversationByUserId(ann._id).execute().body()!!.single().friend
            online.online == 1
        }
        // A friend with online 1 is shown with the "active" status.
        assertEquals(activity.getString(R.string.active), open(online).findViewById<TextView>(R.id.tv_status).text)
        bobOnline.close()
    }
}
