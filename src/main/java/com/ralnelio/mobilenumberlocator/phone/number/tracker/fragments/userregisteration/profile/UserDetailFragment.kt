/*
 * Collects profile details during registration and writes them into the shared
 * baseActivity.userRegister object. It also fills the screen's native ad slot. Tapping tv_admin
 * opens a picture-selection dialog, and the chosen uri is both stored and shown in iv_profile. The
 * first and last name fields copy their text on every edit, so userRegister always holds the
 * latest values without a submit step. Other registration fragments read this same object.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.profile

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.baseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setLightStatusBar
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.ProfilePicSelectDialog
import com.makeramen.roundedimageview.RoundedImageView
import kotlinx.android.synthetic.main.fragment_user_detail.*

class UserDetailFragment : BaseFragment() {
    override fun getLayoutResources(): Int {
        return R.layout.fragment_user_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar style is set in onCreate, before any view exists, so it applies as soon
        // as the page is created.
        baseActivity.setLightStatusBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadNativeAd(requireView().findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)

        tv_admin.setOnClickListener {
            val dialog =
                ProfilePicSelectDialog { dialog, uri ->
                    dialog.dismiss()
                    // The uri is stored before it is displayed, so the registration keeps the
                    // picked picture whatever happens to the image view afterwards.
                    baseActivity.userRegister.uri = uri
                    requireView().findViewById<RoundedImageView>(R.id.iv_profile).loadImage(uri)
                }
            dialog.show(fragmentManager!!,"PicImageDialog")
        }

        et_firstname.onChange {
            // The text is trimmed on every change, so surrounding spaces never reach userRegister;
            // clearing the field stores an empty string.
            baseActivity.userRegister.firstname = it.toString().trim()
        }
        et_lastname.onChange {
            baseActivity.userRegister.lastname = it.toString().trim()
        }
    }
}
