/*
 * Sends a chat message through the app's SocketApi and checks both the sender's acknowledgement
 * and the relay to the other conversation member. The conversation is created over REST first. The
 * receiving side is a PartnerSocket that records ON_MESSAGE payloads. The sender logs in before
 * SocketApi is built, and SocketApi reads its session from a new StorageService. sendMessage
 * returns an observable value that stays null until the ack arrives, so the test polls it and then
 * the partner's recorded payloads.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets

import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.fromJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's SocketApi, connected as the logged-in user, sends a MESSAGE: the backend replacement
 * acks it with the stored reply and relays it to the friend's socket.
 */
@RunWith(RobolectricTestRunner::class)
class SocketApiTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun messageIsAckedAndRelayedToTheFriend() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val conversation = ApiService().conversationApi.createConversation(ConversationFriend(ann, bob)).execute().body()!!
        val bobSocket = PartnerSocket(bob).listen(SocketEvents.ON_MESSAGE.name)
        AppTestSupport.logIn(ann)
        val socketApi = SocketApi(StorageService())
        // connectSocket and then connect are both called before the connection is awaited.
        socketApi.connectSocket()
        socketApi.connect()
        // Sending starts only after both ends report connected.
        AppTestSupport.waitFor("both sockets") { socketApi.isConnected() && bobSocket.socket.connected() }

        // The reply is sent with id -1; the acknowledged copy must carry a positive,
        // backend-assigned id.
        val acked = socketApi.sendMessage(ConversationReply(-1, "hello Bob", ann, System.currentTimeMillis(), conversation))
        AppTestSupport.waitFor("the ack") { acked.value != null }
        val reply = acked.value!!
        assertTrue(reply.replyId > 0)
        assertEquals(1, reply.isDeliverd)
        assertEquals("hello Bob", reply.reply)

        AppTestSupport.waitFor("the relay") { bobSocket.payloads(SocketEvents.ON_MESSAGE.name).isNotEmpty() }
        // single also asserts that the message was relayed exactly once. The payload is read back
        // from its JSON text.
        val relayed = bobSocket.payloads(SocketEvents.ON_MESSAGE.name).single().toString().fromJson(ConversationReply::class.java)
        assertEquals(reply.replyId, relayed.replyId)
        assertEquals(ann._id, relayed.sender._id)
        // The friend of the conversation is the second member given to ConversationFriend, which
        // is the receiving user.
        assertEquals(bob._id, relayed.conversation.friend._id)
        bobSocket.close()
    }
}
