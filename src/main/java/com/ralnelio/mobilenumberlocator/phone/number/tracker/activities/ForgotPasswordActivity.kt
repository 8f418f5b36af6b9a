/*
 * Asks the backend to reset the password for a typed email, then asks the view model to send the
 * returned message to that address. A tap on send trims and checks the address, and a valid one
 * starts forgetPassword, which observes the LiveData the view model returns. Loading states swap
 * the send button and the progress bar. A failure, or a response that is not successful, shows a
 * toast. A successful response starts a second observed request, whose result either shows the
 * sent notice and closes the screen or shows an error toast.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.isValidEmail
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setLightStatusBar
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ForgetPasswordViewModel
import com.syvidor.k4retrofit.k4retro.imp.KResult

import org.koin.androidx.viewmodel.ext.android.viewModel

class ForgotPasswordActivity : BaseActivity() {

    /**
     * Koin's viewModel delegate creates this lazily on first use and keeps it for the activity's
     * lifecycle, so both requests go through the same instance.
     */
    private val viewModel by viewModel<ForgetPasswordViewModel>()


    override fun getLayoutResources(): Int {
        return R.layout.activity_forgot_password
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {

        setLightStatusBar()

        loadNativeAd(findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)


        findViewById<Button>(R.id.btn_send).setOnClickListener {

            // Trimming comes before the check, so spaces around the address neither fail
            // validation nor get sent. An invalid address does nothing, with no message to the
            // user.
            val email = findViewById<EditText>(R.id.et_email).text.toString().trim()

            if (email.isValidEmail()) {

                forgetPassword(email)
            }
        }
    }

    private fun forgetPassword(email: String) {
        // Each call registers a new observer tied to this activity's lifecycle, so every valid tap
        // starts a separate request.
        viewModel.forgetPassword(email).observe(this, Observer {

            if (it is KResult.Loading) {
                // While loading, the button is gone and cannot be tapped again. It comes back only
                // when a Loading state with isLoading false arrives.
                if (it.isLoading()) {
                    findViewById<Button>(R.id.btn_send).goneViews()
                    findViewById<ProgressBar>(R.id.pb_loading).visibleViews()
                } else {

                    findViewById<Button>(R.id.btn_send).visibleViews()
                    findViewById<ProgressBar>(R.id.pb_loading).goneViews()
                }
            } else if (it is KResult.Failure) {

                toast(getString(R.string.something_went_wrong_msg))
            } else if (it is KResult.Success) {

                val data = it.data
                // Data can be null. Only an explicit success moves on to the email step; otherwise
                // the server's message is toasted, and that message may itself be null.
                if (data != null && data.success) {

                    // The address is the one the reset was requested for
                    viewModel.sendEmail(email, data.message).observe(this, Observer { emailResponse ->

                        if (emailResponse.success) {

                            findViewById<TextView>(R.id.tv_password_sent).visibleViews()
                            findViewById<TextView>(R.id.tv_password_sent).text = getString(R.string.new_password_on_email_msg)
                            // The activity finishes right after the text is set, so the user goes
                            // back to the previous screen.
                            finish()
                        } else {
                            findViewById<TextView>(R.id.tv_password_sent).goneViews()
                            toast(getString(R.string.something_went_wrong_msg))
                        }
                    })
                } else {
                    findViewById<TextView>(R.id.tv_password_sent).goneViews()
                    toast(data?.message)
                }
            }
        })
    }


}
