/*
 * Reads a phone number through a country-code picker and looks it up on the server before letting
 * registration continue. Each text change is checked by the picker. A valid number is reduced to
 * digits and sent through PhoneViewModel, and the observed result either shows the server's
 * message or stores the number in the activity's userRegister and enables Next. An invalid number
 * shows a red error and disables Next.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer

import com.hbb20.CountryCodePicker
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.baseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setLightStatusBar
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.syvidor.k4retrofit.k4retro.imp.KResult

import org.koin.androidx.viewmodel.ext.android.viewModel

class PhoneFragment : BaseFragment {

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
        return R.layout.fragment_phone
    }

    private val viewModel by viewModel<PhoneViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadNativeAd(requireView().findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)

        // Linking the field to the picker lets isValidFullNumber below judge the typed digits
        // against the selected country.
        requireView().findViewById<CountryCodePicker>(R.id.ccp)
            .registerCarrierNumberEditText(requireView().findViewById<EditText>(R.id.et_phone))

        baseActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        requireView().findViewById<EditText>(R.id.et_phone).onChange { s ->

            if (requireView().findViewById<CountryCodePicker>(R.id.ccp).isValidFullNumber) {

                requireView().findViewById<TextView>(R.id.tv_err_msg).text = ""

                // The country code comes without a plus and the picker's formatting (spaces, dashes)
                // is removed, e.g. "1" + "201-555-0123" gives "12015550123".
                val phone = (requireView().findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCode
                        + requireView().findViewById<EditText>(R.id.et_phone).text).filter { it.isDigit() }

                // Each edit that leaves a valid number starts its own lookup and observer, tied to
                // viewLifecycleOwner so updates stop when the view is destroyed.
                viewModel.findUserByPhone(phone).observe(viewLifecycleOwner, Observer {

                    when (it){


                        is KResult.Loading -> {

                        }

                        is KResult.Success ->{
                            // Only a response whose data has success true shows the server message
                            // and leaves Next as it was; a false or null success, or null data,
                            // stores the digits and enables Next.
                            if(it.data?.success == true){
                                requireView().findViewById<TextView>(R.id.tv_err_msg).text = it.data?.message
                            } else {
                                baseActivity.userRegister.phone = phone
                                listener?.onNextChanged(true)
                            }
                        }

                        is KResult.Failure -> {
                            // A failed request only shows a toast; the stored phone and the Next
                            // state are left unchanged.
                            baseActivity.toast(getString(R.string.something_went_wrong_msg))
                        }
                    }

                })

            } else {

                // Red is set only in this branch, so the message shown at the success check keeps
                // whatever color the view last had.
                requireView().findViewById<TextView>(R.id.tv_err_msg).text = getString(R.string.invalid_phone)
                requireView().findViewById<TextView>(R.id.tv_err_msg).setTextColor(Color.RED)
                listener?.onNextChanged(false)
            }
        }
    }

}
