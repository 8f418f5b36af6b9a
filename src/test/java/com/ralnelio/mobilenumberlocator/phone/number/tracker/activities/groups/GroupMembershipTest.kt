/*
 * Tests group membership through contacts, join codes and invitations. openContactsAs fills a fake
 * contacts provider with one row per given user and opens the participant picker as the chosen
 * user. That picker either leads to group creation or, given group extras, adds people to an
 * existing group. Results are checked through the server's group list for each member and through
 * events on members' test sockets. Join codes are the group's id, which the join and invite
 * screens read and show.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport.waitFor
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PhoneBook
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.GroupMapFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J26-J29: groups made from, and grown with, the phone's contacts that are users; joined by, and shared as, a code. */
@RunWith(RobolectricTestRunner::class)
class GroupMembershipTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    private fun openContactsAs(user: User, contacts: List<User>, intent: Intent? = null): AddNewParticipantsActivity {
        // one contact per user, with the user's number in international form
        PhoneBook.rows = contacts.mapIndexed { i, contact -> i + 1 to (contact.firstname to "+${contact.phone}") }
        // Registers PhoneBook under the contacts authority, so the picker's contact queries read
        // these rows.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        AppTestSupport.goOnline(user)
        // A null intent opens the picker in plain group-creation mode.
        return Robolectric.buildActivity(AddNewParticipantsActivity::class.java, intent).setup().get()
    }

    /**
     * Looks only among bound children, so a name filtered out by the search, or not yet shown,
     * yields null.
     */
    private fun RecyclerView.row(name: String): View? =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_name)?.text == name }

    /**
     * Throws if the reply has no body. Only the titles are kept, for simple list comparisons.
     */
    private fun groupTitles(user: User) = ApiService().groupApi.findGroupsByUserId(user._id).execute().body()!!.map { it.title }

    @Test
    fun createsAGroupWithParticipantsListedForEachMember() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val carol = AppTestSupport.register("Carol")
        val dan = AppTestSupport.register("Dan")
        val picker = openContactsAs(ann, listOf(bob, carol, dan))
        val contacts = picker.findViewById<RecyclerView>(R.id.rv_contacts)
        waitFor("contacts") { contacts.row("Bob") != null && contacts.row("Carol") != null }
        // Carol is ticked in a search; once it is closed, her row is the one that stays ticked
        val search = picker.findViewById<MaterialSearchView>(R.id.search_view).apply { showSearch() }
        (search.getChildAt(0) as EditText).setText("car")
        // "car" filters Bob out, so his row's absence shows the search has applied.
        waitFor("the search") { contacts.row("Bob") == null }
        contacts.row("Carol")!!.performClick()
        search.closeSearch()
        waitFor("every contact") { contacts.row("Bob") != null && contacts.row("Dan") != null }
        fun ticked(name: String) = contacts.row(name)!!.findViewById<CheckBox>(R.id.chk_contact).isChecked
        // Only Carol is ticked after the search closes, which proves her selection stuck to her
        // contact and not to a row position.
        assertEquals(listOf(false, true, false), listOf("Bob", "Carol", "Dan").map { ticked(it) })
        contacts.row("Bob")!!.performClick()
        picker.findViewById<View>(R.id.btn_next).performClick()

        // The picker starts group creation for a result, and that intent is replayed here to build
        // the creation screen.
        val started = shadowOf(picker).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CreateNewGroupActivity::class.java, started.intent).setup().get()
        // The format gets 2, matching Bob and Carol as the ticked contacts, and 4 as its second
        // value.
        assertEquals(create.getString(R.string.participants_text, 2, 4),
            create.findViewById<TextView>(R.id.tv_participants).text.toString())
        create.findViewById<EditText>(R.id.et_name).setText("Hikers")
        create.findViewById<View>(R.id.btn_create).performClick()
        waitFor("the new group") { create.isFinishing }

        val group = shadowOf(create).resultIntent.getSerializableExtra("extra_group") as Group
        // Group ids are eight characters long, the same length the join screen accepts as a code.
        assertEquals(8, group._id.length)
        assertEquals(ann._id, group.adminId)
        // Ann is a member too, as creator, while Dan, who was never ticked, stays out.
        for (member in listOf(ann, bob, carol)) assertEquals(listOf("Hikers"), groupTitles(member))
        assertEquals(emptyList<String>(), groupTitles(dan))
        // Passing the creation result back makes the picker finish, as it would once a group was
        // made.
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(create).resultIntent)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun addsParticipantsToAGroup() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val carol = AppTestSupport.register("Carol")
        val group = AppTestSupport.createGroup("Hikers", ann, bob)
        val bobSocket = PartnerSocket(bob).listen("ON_ADD_GROUP_USERS")
        val carolSocket = PartnerSocket(carol).listen("ON_ADDED_TO_GROUP")
        // The add-to-group flag is passed as the string "true", together with the group.
        val picker = openContactsAs(ann, listOf(bob, carol), Intent().putExtra("extra_add_user_to_group", "true").putExtra("extra_group", group))
        val contacts = picker.findViewById<RecyclerView>(R.id.rv_contacts)
        waitFor("contacts") { contacts.row("Carol") != null }
        // Bob is already a member, so the picker leaves him out.
        assertEquals(null, contacts.row("Bob"))
        contacts.row("Carol")!!.performClick()
        picker.findViewById<TextView>(R.id.btn_next).apply { assertEquals(picker.getString(R.string.add_users), text) }.performClick()

        // The picker finishes right after the click, without waiting for the server.
        assertTrue(picker.isFinishing)
        waitFor("Carol told") { carolSocket.payloads("ON_ADDED_TO_GROUP").isNotEmpty() }
        waitFor("Bob told") { bobSocket.payloads("ON_ADD_GROUP_USERS").isNotEmpty() }
        assertEquals(listOf("Hikers"), groupTitles(carol))
        bobSocket.close()
        carolSocket.close()
    }

    @Test
    fun joinsAGroupByItsCodeAndRefusesShortOrUnknownCodes() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val group = AppTestSupport.createGroup("Hikers", ann)
        AppTestSupport.goOnline(bob)
        val page = AppTestSupport.dashboardPage<GroupMapFragment>()
        page.requireView().findViewById<View>(R.id.cvGroupSelector).performClick()
        // The dashboard's group list is captured before joining, to watch whether it updates while
        // another screen is on top.
        val myGroups = page.childFragmentManager.findFragmentByTag("groupsFragment")!!.requireView().findViewById<RecyclerView>(R.id.rv_groups)
        val join = Robolectric.buildActivity(JoinNewUserActivity::class.java).setup().get()
        fun tryCode(code: String) {
            join.findViewById<EditText>(R.id.et_code).setText(code)
            join.findViewById<View>(R.id.btn_join).performClick()
        }

        // Seven of the eight characters, padded with spaces, are refused with the invalid-code
        // toast, and the code field stays visible.
        tryCode(" ${group._id.take(7)} ")
        assertEquals(join.getString(R.string.enter_valid_invite_code_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, join.findViewById<View>(R.id.et_code).visibility)
        // An eight-character code that is not the group's is not refused locally. It is sent, and
        // the refusal arrives as the generic error toast.
        tryCode("ZZZZ2222")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == join.getString(R.string.something_went_wrong_msg) }
        assertEquals(false, join.isFinishing)
        assertEquals(emptyList<String>(), groupTitles(bob))

        // The exact id joins the group, shows the success toast and closes the screen.
        tryCode(group._id)
        waitFor("joined") { join.isFinishing }
        assertEquals(join.getString(R.string.success_join_group_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Hikers"), groupTitles(bob))
        // the dashboard's list, open behind, gets the group from the socket
        waitFor("Hikers in my list") { myGroups.row("Hikers") != null }
    }

    @Test
    fun invitationCarriesTheGroupsCode() {
        val ann = AppTestSupport.register("Ann")
        val group = AppTestSupport.createGroup("Hikers", ann)
        AppTestSupport.logIn(ann)
        val invite = Robolectric.buildActivity(UserInviteCodeActivity::class.java, Intent().putExtra("extra_group", group)).setup().get()
        assertEquals(group._id, invite.findViewById<TextView>(R.id.tv_code).text.toString())
        invite.findViewById<View>(R.id.btn_send).performClick()

        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. The
        // wrapped text must contain the group's id.
        val share = shadowOf(invite).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(group._id))
    }
}
