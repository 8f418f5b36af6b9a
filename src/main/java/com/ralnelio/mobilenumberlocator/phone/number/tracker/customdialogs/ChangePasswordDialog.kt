/*
 * Lets the user pick a new password in a dialog with a new-password field and a confirm field,
 * then sends it through ProfileViewModel.changePassword. Listeners on both fields keep the submit
 * button enabled only while the trimmed new password passes Utils.isValidPassword and equals the
 * trimmed confirm text. A tap on submit observes the returned result stream. That stream swaps the
 * button for a progress bar while loading, shows a toast for each outcome, and on a confirmed
 * success dismisses the dialog and requests an interstitial ad.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs

import android.os.Bundle
import androidx.lifecycle.Observer
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseDialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ProfileViewModel
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import com.syvidor.k4retrofit.k4retro.imp.KResult
import kotlinx.android.synthetic.main.change_password_dialog.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChangePasswordDialog : BaseDialogFragment() {
    /**
     * Koin resolves this lazily on first access, scoped to this fragment.
     */
    val viewModel: ProfileViewModel by viewModel()
    override fun getLayoutResource(): Int {
        return R.layout.change_password_dialog
    }

    /**
     * The synthetic view properties need the inflated layout, so all wiring happens here rather
     * than in the constructor.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        btn_cancel.setOnClickListener {
            this.dismiss()
        }

        // The submit button stays disabled until the password is long enough and the confirm
        // field matches it; an edit to either field checks both again.
        btn_edit.isEnabled = false

        et_new_password.onChange {
            // Validity is judged by length alone.
            if (Utils.isValidPassword(it.length)) {
                tv_password_error.goneViews()
            } else {
                tv_password_error.visibleViews()
                tv_password_error.text = getString(R.string.hint_password)

            }
            // Both sides are trimmed, so "abc123" and "abc123 " count as matching; both the length
            // check and the match must hold.
            btn_edit.isEnabled = Utils.isValidPassword(it.trim().length) &&
                    it.trim() == et_confirm_password.text.toString().trim()

        }

        et_confirm_password.onChange {
            val isMatch = et_new_password.text.toString().trim() == it.trim()

            if (isMatch) {
                // A match alone is not enough: matching fields still leave the button off when the
                // new password fails the length check.
                btn_edit.isEnabled = Utils.isValidPassword(et_new_password.text.toString().trim().length)
                tv_error.goneViews()

            } else {
                tv_error.visibleViews()
                // Any mismatch forces the button off, whatever the new-password length.
                btn_edit.isEnabled = false
                tv_error.text = getString(R.string.hint_confirm_pass_not_match)


            }
        }

        btn_edit.setOnClickListener {
            val newPass = et_new_password.text.toString().trim()
            // Each tap starts a fresh call and observation tied to the view lifecycle, so
            // observers stop when the dialog's view is destroyed.
            viewModel.changePassword(newPass).observe(viewLifecycleOwner, Observer { result ->
                when (result) {
                    is KResult.Loading -> {
                        if (result.isLoading) {
                            pb_loading.visibleViews()
                            // Hiding the button while loading also blocks repeat taps during the
                            // request.
                            btn_edit.goneViews()

                        } else {
                            pb_loading.goneViews()
                            btn_edit.visibleViews()

                        }
                    }
                    is KResult.Failure -> {
                        getBaseActivity().toast(getString(R.string.something_went_wrong_msg))
                    }
                    is KResult.Success -> {
                        val response = result.data
                        // A Success whose data is null or reports success = false falls through to
                        // the same error toast as a Failure.
                        if (response != null && response.success) {
                            getBaseActivity().toast(getString(R.string.password_change_success))
                            this.dismiss()
                            // The ad is requested after dismissing, so the callback uses context?.
                            // and the log is skipped if the dialog is already detached.
                            KInterstitialAd.showInterstitial {
                                context?.log("Pasword Changed Add Loaded")
                            }


                        } else {
                            getBaseActivity().toast(getString(R.string.something_went_wrong_msg))

                        }
                    }
                }
            })
        }

    }
}
