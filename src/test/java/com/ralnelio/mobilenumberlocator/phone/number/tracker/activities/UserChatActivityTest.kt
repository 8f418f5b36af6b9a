/*
 * Checks the chat screen against a live backend. Ann goes through the app's own login, and Bob's
 * client is a PartnerSocket that records the events he receives. The tests cover sending a message
 * and the delivered tick, Bob's message and his reply, the typing indicator, and the notification
 * shown when no chat is open. State shared across the tests stays in these fields, and tearDown
 * undoes it in a set order. First the open chat is closed, then the looper runs for a second, then
 * Bob's socket closes, and last the app state is reset.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserTyping
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * J22-J24: Ann, logged in the way the app logs in (socket, then the tracking service), chats with
 * Bob, whose client is a second socket on the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class UserChatActivityTest {
    /**
     * Read anew on every access, so each test gets the Application that Robolectric made for that
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var ann: User
    private lateinit var bob: PartnerSocket
    private lateinit var conversation: Conversation
    /**
     * Set only when a chat was opened, so tearDown can close it; null means there is no chat to
     * close.
     */
    private var chat: ActivityController<UserChatActivity>? = null

    @After
    fun tearDown() {
        // Closing the chat sends the app to the background, as the next test expects to find it.
        chat?.pause()?.stop()?.destroy()
        // Lets main-looper work posted by pause, stop and destroy run before the socket closes and
        // the state is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A test that failed before logInAnnWithBob leaves bob unset, and touching it unset would
        // throw.
        if (::bob.isInitialized) bob.close()
        AppTestSupport.reset()
    }

    /** Ann and Bob share a conversation; Ann is logged in with her socket and service running. */
    private fun logInAnnWithBob() {
        ann = AppTestSupport.register("Ann")
        // Bob listens for ON_MESSAGE, which carries Ann's messages, and CONVERSATION_CHAT, which
        // confirms he joined the room.
        bob = PartnerSocket(AppTestSupport.register("Bob")).listen("ON_MESSAGE", "CONVERSATION_CHAT")
        conversation = ApiService().conversationApi.createConversation(ConversationFriend(ann, bob.user)).execute().body()!!
        AppTestSupport.goOnline(ann)
        // Events emitted before Bob's socket connects would be lost, so this waits for the
        // connection.
        AppTestSupport.waitFor("Bob's socket") { bob.socket.connected() }
    }

    private fun openChat() = Robolectric.buildActivity(UserChatActivity::class.java,
        Intent(app, UserChatActivity::class.java).putExtra("extra_conversation", conversation)).also { chat = it }.setup().get()

    private fun bobSays(text: String) = bob.emit("MESSAGE",
        JSONObject(ConversationReply(-1, text, bob.user, System.currentTimeMillis(), conversation.copy(friend = ann)).toJson()!!))

    private fun RecyclerView.rowText(position: Int, id: Int): String {
        // Robolectric does not lay out the RecyclerView on its own, and a position without a
        // laid-out holder makes findViewHolderForAdapterPosition return null. Measuring, then
        // laying out in a 1000x5000 area, binds enough rows for these tests.
        measure(0, 0)
        layout(0, 0, 1000, 5000)
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun sendsAMessageThatIsAckedDeliveredAndReceivesBobsReply() {
        logInAnnWithBob()
        val chat = openChat()
        val rv = chat.findViewById<RecyclerView>(R.id.rv_chat)
        assertEquals("Bob Test", chat.findViewById<TextView>(R.id.tv_name).text.toString())
        // The history: the row the backend keeps for a new conversation.
        AppTestSupport.waitFor("history") { rv.adapter!!.itemCount == 1 }

        // Two spaces count as empty, so the send is refused with a toast and no row is added.
        chat.findViewById<EditText>(R.id.et_message).setText("  ")
        chat.findViewById<View>(R.id.iv_send).performClick()
        assertEquals(app.getString(R.string.type_something_to_send), ShadowToast.getTextOfLatestToast())
        assertEquals(1, rv.adapter!!.itemCount)

        chat.findViewById<EditText>(R.id.et_message).setText("hello Bob")
        chat.findViewById<View>(R.id.iv_send).performClick()
        // A sent message clears the input at once and shows as row 1, right after the single
        // history row.
        assertEquals("", chat.findViewById<EditText>(R.id.et_message).text.toString())
        assertEquals("hello Bob", rv.rowText(1, R.id.message_body))
        // The "delivered" status shows only after the backend acknowledges the message.
        AppTestSupport.waitFor("the ack") { rv.rowText(1, R.id.tv_msg_status) == app.getString(R.string.delivered) }
        AppTestSupport.waitFor("Bob's copy") { bob.payloads("ON_MESSAGE").isNotEmpty() }
        // Bob gets exactly one ON_MESSAGE, and its reply field holds Ann's text.
        assertEquals("hello Bob", (bob.payloads("ON_MESSAGE").single() as JSONObject).getString("reply"))

        bobSays("hi Ann")
        // Bob's reply becomes the third row: the history row, Ann's message, then the reply.
        AppTestSupport.waitFor("Bob's reply") { rv.adapter!!.itemCount == 3 }
        assertEquals("hi Ann", rv.rowText(2, R.id.message_body))
        // The app is in the foreground, so the open chat is all Ann gets.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(5))
    }

    @Test
    fun showsWhileBobIsTyping() {
        logInAnnWithBob()
        val chat = openChat()
        // Bob joins the conversation room, seen from his side, so his typing events reach Ann.
        bob.emit("JOIN_CONVERSATION_ROOM", JSONObject(conversation.copy(friend = ann).toJson()!!))
        // A CONVERSATION_CHAT payload confirms the join before any typing is sent.
        AppTestSupport.waitFor("Bob in the room") { bob.payloads("CONVERSATION_CHAT").isNotEmpty() }

        bob.emit("USER_TYPING", JSONObject(UserTyping(conversation.room, bob.user, true).toJson()!!))
        val typing = chat.findViewById<TextView>(R.id.tv_typing)
        AppTestSupport.waitFor("typing shown") { typing.visibility == View.VISIBLE }
        // The typing label names Bob by his first name only.
        assertEquals(app.getString(R.string.is_typing_text, "Bob"), typing.text.toString())
        // While Bob is typing, the typing label takes the place of the status line.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.tv_status).visibility)

        bob.emit("USER_TYPING", JSONObject(UserTyping(conversation.room, bob.user, false).toJson()!!))
        AppTestSupport.waitFor("typing hidden") { typing.visibility == View.GONE }
        // Once typing stops, the status line comes back.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tv_status).visibility)
    }

    @Test
    fun notifiesOfAMessageWhileTheChatIsClosed() {
        logInAnnWithBob()
        // No chat screen is open, so Bob's message can only reach Ann through a notification.
        bobSays("are you there?")

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        AppTestSupport.waitFor("the notification") { notifications.getNotification(5) != null }
        // The notification is titled with Bob's full name, and its text is the message.
        val notification = shadowOf(notifications.getNotification(5))
        assertEquals("Bob Test", notification.contentTitle.toString())
        assertEquals("are you there?", notification.contentText.toString())
        val opens = shadowOf(notifications.getNotification(5).contentIntent).savedIntent
        assertEquals(UserChatActivity::class.java.name, opens.component!!.className)
        val toOpen = opens.getSerializableExtra("extra_conversation") as Conversation
        // The tap target opens the same room, with Bob as the friend; pairing the two values
        // checks both in one assertion.
        assertEquals(conversation.room to bob.user._id, toOpen.room to toOpen.friend._id)
    }
}
