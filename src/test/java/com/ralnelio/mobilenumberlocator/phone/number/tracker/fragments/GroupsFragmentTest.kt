/*
 * Checks the group page of the dashboard and a standalone group item, fed by socket events from
 * PartnerSocket users. openGroupPage brings the user online through AppTestSupport and returns the
 * dashboard's GroupMapFragment. Its group list and member list are then reached as child fragments
 * by tag. The rows() helper reads only child views that are currently attached, so every check
 * polls with waitFor until the views catch up. Events emitted by another member's socket drive the
 * changes: going offline turns a dot red, removal from a group drops the member or the whole
 * group, and new members join a group item. Clicks select groups and open the detail screen.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport.waitFor
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupDetailActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.JoinNewUserActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J25 and J37: the dashboard's group page lists my groups, selects one and shows its members with online dots. */
@RunWith(RobolectricTestRunner::class)
class GroupsFragmentTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    private fun openGroupPage(user: User): GroupMapFragment {
        AppTestSupport.goOnline(user)
        return AppTestSupport.dashboardPage()
    }

    /**
     * Only attached child views are counted, so each check reflects what is laid out right now
     * rather than the adapter's contents.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    @Test
    fun listsMyGroupsAndSelectsOne() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        AppTestSupport.createGroup("Hikers", ann, bob)
        AppTestSupport.createGroup("Cooks", bob)
        AppTestSupport.createGroup("Others", ann)
        val page = openGroupPage(bob)
        val list = page.childFragmentManager.findFragmentByTag("groupsFragment")!!.requireView()
            .findViewById<RecyclerView>(R.id.rv_groups)
        val name = page.requireView().findViewById<TextView>(R.id.tv_group_name)
        val selector = page.requireView().findViewById<View>(R.id.fmGroupSelector)
        // The page starts on the first group created that includes the viewing user.
        waitFor("first group") { name.text == "Hikers" }
        assertEquals(View.GONE, selector.visibility)

        page.requireView().findViewById<View>(R.id.cvGroupSelector).performClick()
        // Two named rows: the viewing user belongs to "Hikers" and "Cooks" but not to "Others".
        waitFor("groups") { list.rows().count { it.findViewById<TextView>(R.id.tv_name) != null } == 2 }

        list.rows().first { it.findViewById<TextView>(R.id.tv_name)?.text == "Cooks" }.performClick()
        // Checked at once, without waiting: the name changes on the click itself, while the
        // selector closes later.
        assertEquals("Cooks", name.text.toString())
        waitFor("selector closed") { selector.visibility == View.GONE }
    }

    @Test
    fun membersListShowsOnlineDots() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val carol = AppTestSupport.register("Carol")
        AppTestSupport.createGroup("Hikers", ann, bob, carol)
        val carolSocket = PartnerSocket(carol)
        // This member is online before the page opens, so their dot can start green.
        waitFor("Carol's socket") { carolSocket.socket.connected() }
        val page = openGroupPage(bob)
        // The list is the fragment's whole view, which takes the id of its <fragment> tag.
        val members = page.childFragmentManager.findFragmentByTag("groupUserListFragment")!!.requireView() as RecyclerView
        fun dot(firstname: String) = shadowOf(members.rows().first { it.findViewById<TextView>(R.id.tvName).text == firstname }
            .findViewById<View>(R.id.status_view).background).createdFromResId
        waitFor("members") { members.childCount == 3 }
        waitFor("Carol online") { dot("Carol") == R.drawable.green_dot }
        // This member never connected a socket, so their dot stays red.
        assertEquals(R.drawable.red_dot, dot("Ann"))
        // The viewer is online through goOnline in openGroupPage.
        assertEquals(R.drawable.green_dot, dot("Bob"))

        // The member's socket stays connected, yet the USER_OFFLINE event alone turns the dot red.
        carolSocket.emit("USER_OFFLINE", JSONObject().put("_id", carol._id).put("online", false))
        waitFor("Carol offline") { dot("Carol") == R.drawable.red_dot }
        carolSocket.close()
    }

    @Test
    fun memberRemovedElsewhereLeavesTheListsOfTheOthers() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val carol = AppTestSupport.register("Carol")
        // Kept because the removal payloads need the group's _id.
        val hikers = AppTestSupport.createGroup("Hikers", ann, bob, carol)
        AppTestSupport.createGroup("Cooks", bob)
        val annSocket = PartnerSocket(ann)
        val page = openGroupPage(bob)
        val groups = page.childFragmentManager.findFragmentByTag("groupsFragment")!!.requireView().findViewById<RecyclerView>(R.id.rv_groups)
        val members = page.childFragmentManager.findFragmentByTag("groupUserListFragment")!!.requireView() as RecyclerView
        fun names(list: RecyclerView, id: Int) = list.rows().mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }
        // Opens the selector so that the group list has rows to read.
        page.requireView().findViewById<View>(R.id.cvGroupSelector).performClick()
        waitFor("the lists") { names(members, R.id.tvName).size == 3 && names(groups, R.id.tv_name).size == 2 }
        // The payload carries groupId, title, removedBy._id and user._id.
        fun remove(user: User) = annSocket.emit("REMOVE_USER_FROM_GROUP", JSONObject().put("groupId", hikers._id).put("title", "Hikers")
            .put("removedBy", JSONObject().put("_id", ann._id)).put("user", JSONObject().put("_id", user._id)))

        remove(carol)
        waitFor("Carol gone") { names(members, R.id.tvName) == listOf("Ann", "Bob") }
        // The group list is unchanged while the viewer is still a member.
        assertEquals(listOf("Hikers", "Cooks"), names(groups, R.id.tv_name))
        remove(bob)
        // When the viewer is removed, the group leaves the viewer's own group list.
        waitFor("Hikers gone") { names(groups, R.id.tv_name) == listOf("Cooks") }
        annSocket.close()
    }

    @Test
    fun groupPageOpensInAnyScreenAndFollowsItsMembers() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val carol = AppTestSupport.register("Carol")
        val hikers = AppTestSupport.createGroup("Hikers", ann, bob)
        val bobSocket = PartnerSocket(bob)
        AppTestSupport.goOnline(ann)
        // The activity only hosts the fragment; the test does not use its own screen.
        val host = Robolectric.buildActivity(JoinNewUserActivity::class.java).setup().get()
        var picked: Group? = null
        // The second argument receives the group when its name is clicked.
        val page = GroupItemFragment(hikers, { picked = it }, null)
        // commitNow attaches the fragment synchronously, so requireView works on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        page.requireView().findViewById<TextView>(R.id.tv_name).apply { assertEquals("Hikers", text.toString()) }.performClick()
        // The callback receives the very instance passed in, not a copy.
        assertSame(hikers, picked)

        bobSocket.emit("ADD_GROUP_USERS", JSONObject().put("g_id", hikers._id).put("users", JSONArray().put(JSONObject().put("_id", carol._id))))
        val users = page.requireView().findViewById<RecyclerView>(R.id.rv_users)
        // After the event the users list holds exactly the added member.
        waitFor("Carol added") { users.rows().map { it.findViewById<TextView>(R.id.tvName).text.toString() } == listOf("Carol") }
        // The added member has no socket, so their dot is red.
        assertEquals(R.drawable.red_dot, shadowOf(users.getChildAt(0).findViewById<View>(R.id.status_view).background).createdFromResId)
        page.requireView().findViewById<View>(R.id.iv_detail).performClick()
        val details = shadowOf(host).nextStartedActivity
        assertEquals(GroupDetailActivity::class.java.name, details.component!!.className)
        // The detail screen gets the group as a serializable extra, compared by _id.
        assertEquals(hikers._id, (details.getSerializableExtra("extra_group") as Group)._id)
        bobSocket.close()
    }
}
