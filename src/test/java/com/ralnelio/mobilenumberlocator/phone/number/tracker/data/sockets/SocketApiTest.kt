package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets

import android.os.Looper
import androidx.lifecycle.LiveData
import com.github.nkzawa.socketio.client.IO
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.fromJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The app's SocketApi, connected as a logged-in user, sends a MESSAGE: the backend replacement
 * acks it with the stored reply and relays it to the friend's socket.
 */
@RunWith(RobolectricTestRunner::class)
class SocketApiTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun messageIsAckedAndRelayedToTheFriend() {
        val server = StubServer.start(StubServer.DEFAULT_PORT)
        val api = ApiService()
        val unique = System.nanoTime() % 1_000_000_000
        val ann = register(api, "Ann", unique, "1")
        val bob = register(api, "Bob", unique, "2")
        val conversation = api.conversationApi.createConversation(ConversationFriend(ann, bob)).execute().body()!!

        val bobInbox = LinkedBlockingQueue<String>()
        val bobSocket = IO.socket(server.baseUrl, IO.Options().apply { query = "_id=${bob._id}"; forceNew = true })
        bobSocket.on(SocketEvents.ON_MESSAGE.name) { bobInbox.add(it[0].toString()) }
        bobSocket.connect()

        val storage = StorageService()
        storage.setLoggedIn(true)
        storage.user = ann
        val socketApi = SocketApi(storage)
        socketApi.connectSocket()
        socketApi.connect()
        waitFor { socketApi.socket!!.connected() && bobSocket.connected() }

        val acked = socketApi.sendMessage(ConversationReply(-1, "hello Bob", ann, System.currentTimeMillis(), conversation))
        val reply = awaitValue(acked)
        assertTrue(reply.replyId > 0)
        assertEquals(1, reply.isDeliverd)
        assertEquals("hello Bob", reply.reply)

        val relayed = bobInbox.poll(10, TimeUnit.SECONDS)!!.fromJson(ConversationReply::class.java)
        assertEquals(reply.replyId, relayed.replyId)
        assertEquals(ann._id, relayed.sender._id)
        assertEquals(bob._id, relayed.conversation.friend._id)
        bobSocket.disconnect()
        socketApi.socket?.disconnect()
    }

    private fun register(api: ApiService, name: String, unique: Long, suffix: String): User =
        api.userApi.registerUser(
            User(firstname = name, email = "$name$unique@example.com", phone = "92$unique$suffix", password = "pw")
        ).execute().body()!!.user!!

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun <T> awaitValue(data: LiveData<T>): T {
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            data.value != null
        }
        return data.value!!
    }
}
