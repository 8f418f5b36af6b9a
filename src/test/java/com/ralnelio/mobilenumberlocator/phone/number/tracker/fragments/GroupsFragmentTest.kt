package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport.waitFor
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.MainDashboardActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

    private fun group(title: String, admin: User, vararg others: User): Group =
        ApiService().groupApi.createGroup(Group("", title, admin._id).apply { users = mutableListOf(admin, *others) })
            .execute().body()!!

    private fun openGroupPage(user: User): GroupMapFragment {
        AppTestSupport.logIn(user)
        AppTestSupport.connectSocket()
        val dashboard = Robolectric.buildActivity(MainDashboardActivity::class.java).setup().get()
        return dashboard.supportFragmentManager.fragments.filterIsInstance<GroupMapFragment>().single()
    }

    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    @Test
    fun listsMyGroupsAndSelectsOne() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        group("Hikers", ann, bob)
        group("Cooks", bob)
        group("Others", ann)
        val page = openGroupPage(bob)
        val list = page.childFragmentManager.findFragmentByTag("groupsFragment")!!.requireView()
            .findViewById<RecyclerView>(R.id.rv_groups)
        val name = page.requireView().findViewById<TextView>(R.id.tv_group_name)
        val selector = page.requireView().findViewById<View>(R.id.fmGroupSelector)
        waitFor("first group") { name.text == "Hikers" }
        assertEquals(View.GONE, selector.visibility)

        page.requireView().findViewById<View>(R.id.cvGroupSelector).performClick()
        waitFor("groups") { list.rows().count { it.findViewById<TextView>(R.id.tv_name) != null } == 2 }

        list.rows().first { it.findViewById<TextView>(R.id.tv_name)?.text == "Cooks" }.performClick()
        assertEquals("Cooks", name.text.toString())
        waitFor("selector closed") { selector.visibility == View.GONE }
    }

    @Test
    fun membersListShowsOnlineDots() {
        val ann = AppTestSupport.register("Ann")
        val bob = AppTestSupport.register("Bob")
        val carol = AppTestSupport.register("Carol")
        group("Hikers", ann, bob, carol)
        val carolSocket = PartnerSocket(carol)
        waitFor("Carol's socket") { carolSocket.socket.connected() }
        val page = openGroupPage(bob)
        // The list is the fragment's whole view, which takes the id of its <fragment> tag.
        val members = page.childFragmentManager.findFragmentByTag("groupUserListFragment")!!.requireView() as RecyclerView
        fun dot(firstname: String) = shadowOf(members.rows().first { it.findViewById<TextView>(R.id.tvName).text == firstname }
            .findViewById<View>(R.id.status_view).background).createdFromResId
        waitFor("members") { members.childCount == 3 }
        waitFor("Carol online") { dot("Carol") == R.drawable.green_dot }
        assertEquals(R.drawable.red_dot, dot("Ann"))
        assertEquals(R.drawable.green_dot, dot("Bob"))

        carolSocket.emit("USER_OFFLINE", JSONObject().put("_id", carol._id).put("online", false))
        waitFor("Carol offline") { dot("Carol") == R.drawable.red_dot }
        carolSocket.close()
    }
}
