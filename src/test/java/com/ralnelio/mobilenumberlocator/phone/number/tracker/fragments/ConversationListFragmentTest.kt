/*
 * Drives the dashboard's conversation list for a logged-in user. openDashboard logs in, grants
 * contacts and location permissions and fully starts MainDashboardActivity. list() reaches the
 * ConversationListFragment inside its single FriendMapFragment. rows waits until the adapter holds
 * the expected number of conversations, then measures and lays out the RecyclerView so that view
 * holders exist to inspect. One test checks the row order, the online dots, the last message, the
 * address line and opening the chat. The other adds a friend from a fake phone book through
 * UserContactActivity and its confirmation dialog, and checks that the new conversation appears.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PhoneBook
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.MainDashboardActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.UserChatActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.UserContactActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J20-J21: the conversation list on the dashboard's friend map, for Ann. */
@RunWith(RobolectricTestRunner::class)
class ConversationListFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lazy registers this user on first use, which comes after any users the test registers
     * earlier.
     */
    private val ann: User by lazy { AppTestSupport.register("Ann") }

    @After
    fun tearDown() = AppTestSupport.reset()

    private fun openDashboard(): MainDashboardActivity {
        AppTestSupport.logIn(ann)
        // Granted before the activity is built, so the activity sees the permissions from its
        // first start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return Robolectric.buildActivity(MainDashboardActivity::class.java).setup().get()
    }

    /**
     * single throws unless exactly one FriendMapFragment is attached; !! throws if the list
     * fragment has not been set yet.
     */
    private fun MainDashboardActivity.list() = supportFragmentManager.fragments.filterIsInstance<FriendMapFragment>()
        .single().conversationListFragment!!

    /** The conversation rows on screen, once the list has that many. */
    private fun ConversationListFragment.rows(count: Int): List<View> {
        val rv = requireView().findViewById<RecyclerView>(R.id.rv_conversation)
        // Counts only Conversation items, because the adapter's items can include other types.
        AppTestSupport.waitFor("$count conversations") { adapter.items.filterIsInstance<Conversation>().size == count }
        assertEquals(View.VISIBLE, rv.visibility)
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 5000)
        // Keeps only bound rows that have a name view, which drops items of other view types.
        return (0 until adapter.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
            .filter { it.findViewById<View>(R.id.tv_name) != null }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reports which drawable resource the status background was made from, for example green_dot
     * or red_dot.
     */
    private fun View.dot() = shadowOf(findViewById<View>(R.id.status_view).background).createdFromResId

    @Test
    fun listsTheConversationsNewestFirstWithOnlineDotsAndOpensTheChat() {
        // Connecting a socket for this user is what makes their dot green below; the other new
        // user has no socket and gets red_dot.
        val bob = PartnerSocket(AppTestSupport.register("Bob"))
        val cara = AppTestSupport.register("Cara")
        ApiService().conversationApi.createConversation(ConversationFriend(ann, cara)).execute()
        val withBob = ApiService().conversationApi.createConversation(ConversationFriend(bob.user, ann)).execute().body()!!
        var sent = false
        AppTestSupport.waitFor("Bob online") { bob.socket.connected() }
        // The timestamp lies a second ahead, which makes this conversation the newest, so it is
        // expected as the first row.
        bob.emit("MESSAGE", JSONObject(ConversationReply(-1, "see you", bob.user, System.currentTimeMillis() + 1000, withBob).toJson()!!)) { sent = true }
        AppTestSupport.waitFor("Bob's message") { sent }

        val list = openDashboard().list()
        // Destructuring needs at least two rows, in newest-first order.
        val (bobRow, caraRow) = list.rows(2)
        assertEquals("Bob Test", bobRow.text(R.id.tv_name))
        assertEquals(R.drawable.green_dot, bobRow.dot())
        assertEquals("Cara Test", caraRow.text(R.id.tv_name))
        assertEquals(R.drawable.red_dot, caraRow.dot())
        assertEquals("see you", list.adapter.items.filterIsInstance<Conversation>().first().lastMessage)
        // The description falls back to the no_address_found string and may be filled in later, so
        // it is polled.
        AppTestSupport.waitFor("the address line") { bobRow.text(R.id.tv_description) == app.getString(R.string.no_address_found) }

        bobRow.findViewById<View>(R.id.iv_chat).performClick()
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(UserChatActivity::class.java.name, chat.component!!.className)
        // The extra is compared by room, since the started intent carries a deserialized copy.
        assertEquals(withBob.room, (chat.getSerializableExtra("extra_conversation") as Conversation).room)
        bob.close()
    }

    @Test
    fun aFriendAddedFromTheContactsJoinsTheList() {
        val bob = AppTestSupport.register("Bob")
        // One phone-book contact with id 1. Its device name differs from the registered name, and
        // its number is the registered phone with a leading "+".
        PhoneBook.rows = listOf(1 to ("Bob Device" to "+${bob.phone}"))
        // Served under the contacts authority, so the app's contact queries reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook::class.java, "com.android.contacts")
        val dashboard = openDashboard()
        // The empty-state view is visible while the user has no conversations.
        AppTestSupport.waitFor("no friends yet") { dashboard.list().requireView().findViewById<View>(R.id.llNoData).visibility == View.VISIBLE }

        dashboard.findViewById<View>(R.id.btn_add_frnd).performClick()
        // Builds the contacts screen from the intent that the add-friend button started.
        val contacts = Robolectric.buildActivity(UserContactActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val rv = contacts.findViewById<RecyclerView>(R.id.rv_contacts)
        // Two adapter items for the one contact; that contact's row sits at position 1.
        AppTestSupport.waitFor("contacts") { rv.adapter!!.itemCount == 2 }
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 5000)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tv_admin).performClick()
        // The dialog appears only after the friend is created, so its title is polled.
        AppTestSupport.waitFor("created") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == app.getString(R.string.friend_added) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val (bobRow) = dashboard.list().rows(1)
        // The row shows the registered name, not the phone-book name.
        assertEquals("Bob Test", bobRow.text(R.id.tv_name))
    }
}
