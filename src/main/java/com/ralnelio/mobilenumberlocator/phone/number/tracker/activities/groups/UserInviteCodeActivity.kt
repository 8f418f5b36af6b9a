/*
 * Shows the invite code of the group passed in the intent and lets the user send it in an invite
 * message. The displayed code is the group's _id, which JoinNewUserActivity's joinGroup sends as
 * the group id.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.invite
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants

class UserInviteCodeActivity : BaseActivity() {
    override fun onActivityReady(savedInstanceState: Bundle?) {
        // The caller must put a Group under Constants.Extra.GROUP; a missing or different extra
        // makes this cast throw.
        val group = intent.getSerializableExtra(Constants.Extra.GROUP) as Group
        val tvCode = findViewById<TextView>(R.id.tv_code)
        tvCode.text = group._id


        loadNativeAd(findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_opt_ad)


        findViewById<Button>(R.id.btn_send).setOnClickListener {
            // Fills the invite_msg template with the share_link string and the group id.
            val message =
                getString(R.string.invite_msg, getString(R.string.share_link), group._id)
            invite("", message)
        }
    }

    override fun getLayoutResources() = R.layout.activity_user_invite_code
}
