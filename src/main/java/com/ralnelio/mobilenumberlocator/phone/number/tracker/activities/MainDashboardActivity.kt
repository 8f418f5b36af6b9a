/*
 * Shows two map pages, one for friends and one for groups, in a view pager that the bottom bar
 * switches between. It also opens the profile screen from the settings image once an interstitial
 * ad finishes. The pager adapter is built lazily the first time onActivityReady uses it.
 * Permission results that reach the activity are handed down to the map fragments nested inside
 * the pages.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.content.Intent
import android.os.Bundle
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.PagerAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.MapBoxBaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.changeStatusBar
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.FriendMapFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.GroupMapFragment
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import kotlinx.android.synthetic.main.activity_dashboard.*

class MainDashboardActivity : BaseActivity() {

    // Built once, on first access. The order of addFragment sets the page indices, so bar index 0
    // selects the friend map and index 1 the group map.
    private val adapter: PagerAdapter by lazy {
        PagerAdapter(supportFragmentManager).apply {
            addFragment(FriendMapFragment.newInstance())
            addFragment(GroupMapFragment.newInstance())
        }
    }

    override fun getLayoutResources(): Int = R.layout.activity_dashboard

    override fun onActivityReady(savedInstanceState: Bundle?) {
        changeStatusBar(this, true, true, true)
        viewpager.adapter = adapter
        bottomBar.setActiveItem(0)

        bottomBar.onItemSelected = { index ->
            viewpager.setCurrentItem(index, true)
        }

        img_profile_setting.setOnClickListener {
            // The profile screen is started only from the ad's callback, so navigation waits until
            // the interstitial is done.
            KInterstitialAd.showInterstitial {
                startActivity(Intent(this,ProfileActivity::class.java))
            }
        }

    }

    /**
     * The maps ask for the location permission through this activity, so the answer is handed on
     * to the map of each page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only maps one level down, in each page's child fragment manager, receive the result. A
        // map fragment added directly to the activity's own manager would not.
        supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<MapBoxBaseFragment>()
            .forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
