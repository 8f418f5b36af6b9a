package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.view.View
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import org.junit.After
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J50: the profile button is guarded by an interstitial; with the ad stand-in no ad loads, and
 * the profile still opens.
 */
@RunWith(RobolectricTestRunner::class)
class MainDashboardInterstitialTest {

    @After
    fun tearDown() {
        AppTestSupport.reset()
    }

    @Test
    fun profileButtonOpensProfileWhenNoAdLoads() {
        AppTestSupport.logIn(User(_id = 1, firstname = "Ann", lastname = "Lee"))

        val activity = Robolectric.buildActivity(MainDashboardActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.img_profile_setting).performClick()

        assertEquals(
            ProfileActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className
        )
        // A later ad load that fails (here the next app start's) does not open the profile again.
        KInterstitialAd.initialize()
        val later = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(ProfileActivity::class.java.name in later)
    }
}
