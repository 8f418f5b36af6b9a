/*
 * Drives one group chat between Ann on the screen and Bob on a test socket, checked both through
 * the screen and through Bob's socket. Bob's first message is sent and acked before Ann opens the
 * chat, so it must appear as history. Rows are read as pairs of message text and status text. Each
 * later step waits until the rows or the socket show the expected state.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport.waitFor
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J36: the group chat's history, a message sent and acked, one received, and a member typing. */
@RunWith(RobolectricTestRunner::class)
class GroupChatActivityTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun sendsWithAckAndReceivesMessagesAndTyping() {
        // Ann and Bob are both put in the group, so the server relays each one's messages to the
        // other.
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val group = AppTestSupport.createGroup("Hikers", ann, bob)
        val bobSocket = PartnerSocket(bob).listen("ON_GROUP_MESSAGE")
        // Adds the group id and Bob as sender to any payload. This is the shape the server needs
        // to route a group event.
        fun fromBob(event: String, payload: JSONObject) = bobSocket.emit(event, payload
            .put("group", JSONObject().put("g_id", group._id)).put("sender", JSONObject().put("_id", bob._id)))
        // Set by the ack callback of the emit below. Waiting on it ensures the message is stored
        // before the chat loads its history.
        var stored = false
        bobSocket.emit("GROUP_MESSAGE", JSONObject().put("reply", "Shall we walk?").put("time", 1L)
            .put("group", JSONObject().put("g_id", group._id)).put("sender", JSONObject().put("_id", bob._id))) { stored = true }
        waitFor("Bob's first message") { stored }

        // Ann must be logged in and connected before the activity is built, or it would start
        // without a session.
        AppTestSupport.goOnline(ann)
        val chat = Robolectric.buildActivity(GroupChatActivity::class.java, Intent().putExtra("extra_group", group)).setup().get()
        val list = chat.findViewById<RecyclerView>(R.id.rv_chat)
        // Pairs each bound row's body with its status text. The status is null for rows that have
        // no tv_msg_status view, as Bob's incoming rows do.
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
            .map { it.findViewById<TextView>(R.id.message_body).text.toString() to it.findViewById<TextView>(R.id.tv_msg_status)?.text?.toString() }
        assertEquals("Hikers", chat.findViewById<TextView>(R.id.tv_name).text.toString())
        waitFor("the history") { rows() == listOf("Shall we walk?" to null) }
        // Sends a connectivity-change broadcast while the chat is open. The send and receive
        // checks that follow run after it.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

        // The padding is there on purpose: both the row and Bob's copy must show the trimmed "Yes,
        // at ten".
        chat.findViewById<EditText>(R.id.et_message).setText(" Yes, at ten ")
        chat.findViewById<View>(R.id.iv_send).performClick()
        // Shown at once as sent; the ack marks that same row delivered.
        waitFor("the ack") { rows() == listOf("Shall we walk?" to null, "Yes, at ten" to chat.getString(R.string.delivered)) }
        waitFor("Bob's copy") { bobSocket.payloads("ON_GROUP_MESSAGE").isNotEmpty() }
        // single fails if Bob got the message more than once, so the sent message is relayed
        // exactly once.
        assertEquals("Yes, at ten", (bobSocket.payloads("ON_GROUP_MESSAGE").single() as JSONObject).getString("reply"))

        // A current timestamp places this message after the history message, which was sent with
        // time 1.
        fromBob("GROUP_MESSAGE", JSONObject().put("reply", "See you").put("time", System.currentTimeMillis()))
        // Only the last row is checked. A null status marks it as an incoming message.
        waitFor("Bob's reply") { rows().last() == "See you" to null }
        // The typing event carries the group id as roomId and Bob's first name, and that name
        // appears in the "is typing" text.
        bobSocket.emit("USER_TYPING", JSONObject().put("roomId", group._id).put("isTyping", true)
            .put("user", JSONObject().put("_id", bob._id).put("firstname", "Bob")))
        waitFor("Bob typing") { chat.findViewById<View>(R.id.tv_typing).visibility == View.VISIBLE }
        assertEquals(chat.getString(R.string.is_typing_text, "Bob"), chat.findViewById<TextView>(R.id.tv_typing).text.toString())
        bobSocket.close()
    }
}
