/*
 * Shows the profile of a user passed in the launching intent: photo, full name, phone, email and
 * online status. It adds a back button that finishes with the shared transition, and a native ad.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.os.Bundle
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import kotlinx.android.synthetic.main.remote_profile_activity.*

class RemoteProfileActivity : BaseActivity() {

    // Read lazily on first use. The cast throws if the extra is missing or is not a User, so the
    // caller must put one under Constants.Extra.USER.
    private val user: User by lazy {
        intent.getSerializableExtra(Constants.Extra.USER) as User
    }

    override fun getLayoutResources(): Int = R.layout.remote_profile_activity

    override fun onActivityReady(savedInstanceState: Bundle?) {
        iv_profile.loadImage(user._id)
        tv_name.text = getString(R.string.friend_name_text, user.firstname, user.lastname)
        tv_user_phone.text = user.phone
        tv_email.text = user.email
        // Only the value 1 counts as active; any other number shows offline.
        tv_status.text = if(user.online == 1) getString(R.string.active) else getString(R.string.offline)

        iv_back.setOnClickListener {
            supportFinishAfterTransition()
        }

        loadNativeAd(nativeAdLayout,R.layout.native_grid_ad)
    }
}
