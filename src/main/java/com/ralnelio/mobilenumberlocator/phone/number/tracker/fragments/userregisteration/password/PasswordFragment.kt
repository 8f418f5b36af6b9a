/*
 * Collects the registration password on one page of a multi-step form and tells the host through
 * the listener whether Next may be enabled. Each edit either stores the trimmed text in the
 * activity's shared userRegister or clears it, and the Next state is recomputed from that stored
 * value whenever the page becomes visible.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.password

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.baseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setLightStatusBar
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils

class PasswordFragment : BaseFragment {

    /**
     * Set only by the second constructor; with the no-arg one it stays null and every
     * onNextChanged call is skipped.
     */
    private var listener : OnNextChangeListener? = null

    constructor() : super()

    constructor(listener : OnNextChangeListener) : super() {
        this.listener = listener
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseActivity.setLightStatusBar()
    }

    override fun getLayoutResources(): Int {
        return R.layout.fragment_password
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Next starts disabled on view creation until an edit passes validation, even if a
        // password was stored earlier.
        listener?.onNextChanged(false)

        loadNativeAd(requireView().findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)

        requireView().findViewById<EditText>(R.id.et_password).onChange { s ->
            if (s != null) {
                // Validation uses the trimmed length, so "  abc  " counts as 3, matching the
                // trimmed value stored on the next line.
                if(Utils.isValidPassword(s.trim().length)){
                    baseActivity.userRegister.password = requireView().findViewById<EditText>(R.id.et_password).text.toString().trim()
                    listener?.onNextChanged(true)
                } else {
                    // A password that is no longer valid is not kept for registration.
                    baseActivity.userRegister.password = ""
                    listener?.onNextChanged(false)
                }
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            // Reads the stored value, not the field; a blank one disables Next without calling the
            // validator.
            if (baseActivity.userRegister.password.isBlank()){
                    listener?.onNextChanged(false)
            } else {
                listener?.onNextChanged(Utils.isValidPassword(baseActivity.userRegister.password.length))
            }
        }
    }
}
