package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.github.nkzawa.socketio.client.IO
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class J8ScratchTest {
    @After
    fun tearDown() { stopKoin() }

    @Test
    fun chat() {
        val server = StubServer.start(StubServer.DEFAULT_PORT)
        val api = ApiService()
        val unique = System.nanoTime() % 1_000_000_000
        val ann = register(api, "Ann", unique, "1")
        val bob = register(api, "Bob", unique, "2")
        val conversation = api.conversationApi.createConversation(ConversationFriend(ann, bob)).execute().body()!!
        val app = RuntimeEnvironment.getApplication() as MobileNumberTrackerApp
        val storage = app.getKoin().get<StorageService>()
        storage.setLoggedIn(true)
        storage.setUser(ann)
        val socketApi = SocketApi(storage)
        socketApi.connectSocket(); socketApi.connect()
        val bobSocket = IO.socket(server.baseUrl, IO.Options().apply { query = "_id=${bob._id}"; forceNew = true })
        bobSocket.connect()
        waitFor { socketApi.socket!!.connected() && bobSocket.connected() }

        val activity = Robolectric.buildActivity(UserChatActivity::class.java,
            Intent(app, UserChatActivity::class.java).putExtra("extra_conversation", conversation as Serializable)).setup().get()
        val name = activity.findViewById<TextView>(R.id.tv_name).text.toString()
        println("J8 name=$name status=" + activity.findViewById<TextView>(R.id.tv_status).text)
        activity.findViewById<ImageView>(R.id.iv_send).performClick()
        activity.findViewById<EditText>(R.id.et_message).setText("hello Bob")
        activity.findViewById<ImageView>(R.id.iv_send).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_chat)
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
            rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)?.itemView?.findViewById<TextView>(R.id.tv_msg_status)?.text == "Delivered"
        }
        val fromBob = ConversationReply(-1, "hi Ann", bob, System.currentTimeMillis(), conversation.copy(friend = ann))
        bobSocket.emit("MESSAGE", fromBob.toJson())
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            rv.adapter!!.itemCount == 3
        }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        println("J8 items=" + (rv.adapter as com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.ChatAdapter).getItems().map { (it as ConversationReply).reply + "/" + it.replyId })

        FakeContacts.rows = listOf(Triple(1, "Bobby Device", "+" + bob.phone), Triple(2, "Carl NoApp", "+923001234567"))
        Robolectric.setupContentProvider(FakeContacts::class.java, "com.android.contacts")
        val contacts = Robolectric.buildActivity(UserContactActivity::class.java,
            Intent(app, UserContactActivity::class.java).putExtra("extra_conversation_list", ArrayList<Any>() as Serializable)).setup().get()
        Thread.sleep(3000); shadowOf(Looper.getMainLooper()).idle()
        println("J8 toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " nodata=" + contacts.findViewById<View>(R.id.llNoData).visibility + " pb=" + contacts.findViewById<View>(R.id.pb_loading).visibility + " rv=" + contacts.findViewById<View>(R.id.rv_contacts).visibility)
        val crv = contacts.findViewById<RecyclerView>(R.id.rv_contacts)
        crv.measure(0, 0); crv.layout(0, 0, 1000, 2000)
        for (i in 0 until crv.adapter!!.itemCount) {
            val v = crv.findViewHolderForAdapterPosition(i)?.itemView
            println("J8 row $i " + v?.findViewById<TextView>(R.id.tv_name)?.text + " add=" + v?.findViewById<View>(R.id.tv_admin)?.visibility + " inv=" + v?.findViewById<View>(R.id.tv_invite)?.visibility)
        }
        println("J8 contacts ok")
        bobSocket.disconnect()
    }

    class FakeContacts : android.content.ContentProvider() {
        companion object { var rows: List<Triple<Int, String, String>> = listOf() }
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): android.database.Cursor? {
            val path = uri.path ?: ""
            return when {
                path.startsWith("/contacts") -> android.database.MatrixCursor(arrayOf("_id", "display_name", "photo_uri")).apply { rows.forEach { addRow(arrayOf<Any?>(it.first, it.second, null)) } }
                path.startsWith("/data/phones") -> android.database.MatrixCursor(arrayOf("contact_id", "data1", "data2", "data3")).apply { rows.forEach { addRow(arrayOf<Any?>(it.first, it.third, 2, null)) } }
                path.startsWith("/data/emails") -> android.database.MatrixCursor(arrayOf("contact_id", "data1"))
                else -> null
            }
        }
        override fun getType(uri: android.net.Uri): String? = null
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
        override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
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
}
