/*
 * Checks UserContactActivity, which reads the phone book through ContactsContract and asks the
 * backend which contacts are registered users. setUp must run before any screen opens: it
 * registers Ann and Bob, logs Ann in, and installs a PhoneBook provider holding Bob's real number
 * and an unregistered Carl. The rows() helper waits for the list, lays it out, and returns only
 * the contact rows. Each test then reads the add tag (tv_admin) and the invite tag (tv_invite)
 * shown on those rows, or acts on them.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PhoneBook
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * J17-J20: Ann's phone book, read through ContactsContract, holds Bob (a user of the app) and Carl
 * (not a user); the screen asks the backend replacement which contacts are users.
 */
@RunWith(RobolectricTestRunner::class)
class UserContactActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var ann: User
    private lateinit var bob: User

    @Before
    fun setUp() {
        ann = AppTestSupport.register("Ann")
        bob = AppTestSupport.register("Bob")
        AppTestSupport.logIn(ann)
        // Rows are (id, (name, number)). Bob's number is his registered phone with a plus added,
        // so the backend should match it to Bob; Carl's number belongs to no user.
        PhoneBook.rows = listOf(1 to ("Bob Device" to "+${bob.phone}"), 2 to ("Carl Nouser" to "+923001234567"))
        // Registering PhoneBook under the "com.android.contacts" authority makes the screen's
        // ContactsContract queries read these rows.
        Robolectric.setupContentProvider(PhoneBook::class.java, "com.android.contacts")
    }

    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * The conversation list handed in tells the screen which contacts are already friends; by
     * default there are none.
     */
    private fun openContacts(conversations: ArrayList<Any> = arrayListOf()) = Robolectric.buildActivity(
        UserContactActivity::class.java, Intent(app, UserContactActivity::class.java)
            .putExtra("extra_conversation_list", conversations)).setup().get()

    private fun UserContactActivity.rows(): List<View> {
        val rv = findViewById<RecyclerView>(R.id.rv_contacts)
        // Contacts load asynchronously, so this waits until the adapter has any items.
        AppTestSupport.waitFor("contacts") { rv.adapter!!.itemCount > 0 }
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 5000)
        // Positions with no laid-out holder are dropped, and so are rows without tv_name, which
        // are not contact rows.
        return (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
            .filter { it.findViewById<View>(R.id.tv_name) != null }
    }

    private fun dialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title }
    private fun View.name() = findViewById<TextView>(R.id.tv_name).text.toString()
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun marksContactsWhoAreUsersAddableAndTheOthersInvitable() {
        // The destructuring expects Bob first and Carl second, so the list has to keep the
        // phone-book order.
        val (bobRow, carlRow) = openContacts().rows()
        assertEquals("Bob Device", bobRow.name())
        // Bob is a registered user, so his row offers adding him and no invite.
        assertTrue(bobRow.shows(R.id.tv_admin))
        assertFalse(bobRow.shows(R.id.tv_invite))
        assertEquals("Carl Nouser", carlRow.name())
        assertFalse(carlRow.shows(R.id.tv_admin))
        assertTrue(carlRow.shows(R.id.tv_invite))

        // Next time the list comes from the stored contacts; a friend already in a conversation gets neither tag.
        val withBob = ApiService().conversationApi.createConversation(ConversationFriend(ann, bob)).execute().body()!!
        val screen = openContacts(arrayListOf(withBob))
        AppTestSupport.waitFor("stored contacts") { screen.rows().map { it.name() } == listOf("Bob Device", "Carl Nouser") }
        val again = screen.rows()
        // Bob is already in a conversation, so his row shows neither tag; Carl can still be
        // invited.
        assertFalse(again[0].shows(R.id.tv_admin) || again[0].shows(R.id.tv_invite))
        assertTrue(again[1].shows(R.id.tv_invite))
    }

    @Test
    fun searchKeepsTheMatchingContactsAndBackClosesTheSearch() {
        val screen = openContacts()
        screen.rows()
        // The toolbar's search action is triggered through the menu, which opens the search view.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        val search = screen.findViewById<MaterialSearchView>(R.id.search_view)
        assertTrue(search.isSearchOpen)

        (search.getChildAt(0) as EditText).setText("carl")
        AppTestSupport.waitFor("the filter") { screen.rows().map { it.name() } == listOf("Carl Nouser") }
        (search.getChildAt(0) as EditText).setText("92300")
        AppTestSupport.waitFor("the filter by phone") { screen.rows().map { it.name() } == listOf("Carl Nouser") }

        // With the search open, back closes the search and leaves the screen open, and the full
        // list returns.
        screen.onBackPressed()
        assertFalse(search.isSearchOpen)
        assertFalse(screen.isFinishing)
        AppTestSupport.waitFor("all contacts") { screen.rows().size == 2 }
    }

    @Test
    fun invitesAContactWhoIsNotAUserByText() {
        val screen = openContacts()
        // Row 1 is Carl, who can only be invited.
        screen.rows()[1].findViewById<View>(R.id.tv_invite).performClick()

        val sms = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The SMS goes to Carl's number with its leading plus removed.
        assertEquals("sms:923001234567", sms.dataString)
        assertEquals(app.getString(R.string.invite_user, app.getString(R.string.share_link)), sms.getStringExtra("sms_body"))
    }

    @Test
    fun addingAFriendCreatesTheConversationOnce() {
        val screen = openContacts()
        // Row 0 is Bob; the add tag creates a conversation with him.
        screen.rows()[0].findViewById<View>(R.id.tv_admin).performClick()
        AppTestSupport.waitFor("created") { dialogTitle() == app.getString(R.string.friend_added) }
        // Exactly one conversation exists for Ann, and its friend is Bob.
        assertEquals(listOf(bob._id), ApiService().conversationApi.findConversationByUserId(ann._id).execute().body()!!.map { it.friend._id })
        // Confirming the success dialog closes the contacts screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.waitFor("the screen closed") { screen.isFinishing }

        // The backend refuses a second conversation with the same friend, and the screen says so.
        val again = openContacts()
        // A new screen still offers Bob as addable, so the duplicate add reaches the backend.
        again.rows()[0].findViewById<View>(R.id.tv_admin).performClick()
        AppTestSupport.waitFor("refused") { dialogTitle() == app.getString(R.string.friend_added_error) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.waitFor("the dialog closed") { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        // After the error dialog is dismissed, the screen stays open, unlike after a successful
        // add.
        assertFalse(again.isFinishing)
    }
}
