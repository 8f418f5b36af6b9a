/*
 * A user who is already logged in and has granted location and contact permissions opens the
 * dashboard. The pager must start on the friends' map with the first bar item selected. Clicking
 * the second item must then bring up a resumed group map and select that item.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import androidx.viewpager.widget.ViewPager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.PagerAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.FriendMapFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.GroupMapFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.CONTACT_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.LOCATION_PERMISSION
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.views.BottomBar

/** J15: the dashboard's bottom bar switches its pager between the friends' map and the groups' map. */
@RunWith(RobolectricTestRunner::class)
class MainDashboardActivityTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun bottomBarSwitchesBetweenFriendAndGroupMaps() {
        // Permissions are granted before the activity is built, so it starts as it would for a
        // user who already allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*LOCATION_PERMISSION, *CONTACT_PERMISSION)
        AppTestSupport.logIn(AppTestSupport.register())
        val activity = Robolectric.buildActivity(MainDashboardActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        val bar = activity.findViewById<BottomBar>(R.id.bottomBar)
        // Being a lambda, page reads the pager's current position anew on each call and asks the
        // adapter for the fragment at that position.
        val page = { (pager.adapter as PagerAdapter).getItem(pager.currentItem) }
        assertTrue(page() is FriendMapFragment)
        assertTrue(bar.getChildAt(0).isSelected)

        bar.getChildAt(1).performClick()
        // The new page has to be both the group map and resumed; the looper is idled until both
        // hold.
        AppTestSupport.waitFor("group map") { page() is GroupMapFragment && page().isResumed }
        assertTrue(bar.getChildAt(1).isSelected)
    }
}
