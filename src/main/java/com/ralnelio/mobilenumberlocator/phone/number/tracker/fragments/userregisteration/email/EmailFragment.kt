/*
 * Checks an email field as the user types, stores a valid address in the host activity's
 * userRegister, and asks EmailViewModel whether that address is available. The reply sets a
 * coloured status line and the activity-wide isEmailAvailable flag. Both outcomes are reported
 * through the optional listener as whether Next should be enabled. Because the address and the
 * flag live on the activity, they outlast this fragment's view, and onViewCreated and
 * setUserVisibleHint rebuild the listener state from them.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.isValidEmail
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setLightStatusBar
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.syvidor.k4retrofit.k4retro.imp.KResult

import org.koin.androidx.viewmodel.ext.android.viewModel

class EmailFragment : BaseFragment {
    /**
     * Stays null when the no-argument constructor is used, and every callback goes through ?., so
     * the fragment then updates only its own views and the activity state.
     */
    private var listener:OnNextChangeListener ?= null
    constructor():super()
    constructor( listener: OnNextChangeListener):super(){
        this.listener = listener
    }

    /**
     * Koin supplies the view model lazily, scoped to this fragment.
     */
    val viewModel: EmailViewModel by viewModel()

    override fun getLayoutResources(): Int {
      return R.layout.fragment_email
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getBaseActivity().setLightStatusBar()

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Next starts disabled here, and the last line of this method restores it from the
        // activity flag. A step revisited with an already confirmed address therefore ends up
        // enabled.
        listener?.onNextChanged(false)
        loadNativeAd(requireView().findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)
        requireView().findViewById<EditText>(R.id.et_email).onChange {
            // A null text skips the whole block, and only the trimmed value is validated.
            it?.trim()?.let { email ->
                if (isValidEmail(email)) {
                    // The address is stored before the check because checkEmailAvailable reads it
                    // back from userRegister, both to send it and to compare it with each reply.
                    getBaseActivity().userRegister.email = requireView().findViewById<EditText>(R.id.et_email).text.toString().trim()
                    checkEmailAvailable()
                }else{
                    requireView().findViewById<TextView>(R.id.tv_err_msg).text = getString(R.string.invalid_email_address)
                    requireView().findViewById<TextView>(R.id.tv_err_msg).setTextColor(Color.RED)
                    // An earlier confirmed address no longer counts once the field is invalid.
                    getBaseActivity().isEmailAvailable = false
                    listener?.onNextChanged(false)

                }
            }
        }
        listener?.onNextChanged(getBaseActivity().isEmailAvailable)
    }

    private fun checkEmailAvailable() {
        // Each check observes a new LiveData for the view's lifetime. Only a reply with success ==
        // true enables Next and marks the email available, and only a reply for the address
        // still stored counts, since replies can arrive out of order.
        val email = getBaseActivity().userRegister.email
        viewModel.checkEmailAvailability(getBaseActivity().userRegister).observe(viewLifecycleOwner, Observer {
            if (email != getBaseActivity().userRegister.email) return@Observer
            when(it){
                is KResult.Loading->{}
                is KResult.Success->{
                    // If data is null, null == true is false, so a missing body takes the
                    // unavailable branch and the status text is set to null.
                    if(it.data?.success == true){
                        requireView().findViewById<TextView>(R.id.tv_err_msg).text = it.data?.message
                        requireView().findViewById<TextView>(R.id.tv_err_msg).setTextColor(Color.GREEN)
                        getBaseActivity().log(it.data?.message)
                        getBaseActivity().isEmailAvailable = true
                        listener?.onNextChanged(true)
                    }else{
                        requireView().findViewById<TextView>(R.id.tv_err_msg).text = it.data?.message
                        requireView().findViewById<TextView>(R.id.tv_err_msg).setTextColor(Color.RED)
                        getBaseActivity().log(it.data?.message)
                        getBaseActivity().isEmailAvailable = false
                        listener?.onNextChanged(false)
                    }
                }
                is KResult.Failure->{
                    // The address could not be checked, so it does not count as available.
                    getBaseActivity().isEmailAvailable = false
                    listener?.onNextChanged(false)
                    // Unlike the Success branches, a failure leaves the status line unchanged and
                    // reports only through a toast.
                    getBaseActivity().toast(getString(R.string.something_went_wrong_msg))
                }
            }
        })
    }

    /**
     * This reads only activity state, not views, so it works even before the view exists.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
       if(isVisibleToUser){
           // Next is enabled only when the stored address is both well formed and confirmed
           // available.
           if(isValidEmail(getBaseActivity().userRegister.email) && getBaseActivity().isEmailAvailable){
               listener?.onNextChanged(true)
           }else{
               listener?.onNextChanged(false)
           }
       }else{
           // A hidden step always reports false.
           listener?.onNextChanged(false)
       }
    }
}
