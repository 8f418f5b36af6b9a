/*
 * Lets the user join a group by typing an invite code. A click on the join button trims and
 * length-checks the code, then asks GroupViewModel to join and observes the result. Loading states
 * swap the input field for a spinner, and a successful reply closes the screen. A native ad is
 * loaded into its frame when the activity starts.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.lifecycle.Observer

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.syvidor.k4retrofit.k4retro.imp.KResult

import org.koin.androidx.viewmodel.ext.android.viewModel

class JoinNewUserActivity : BaseActivity() {

    /**
     * Resolved lazily through Koin and scoped to this activity.
     */
    private val viewModel : GroupViewModel by viewModel()

    override fun onActivityReady(savedInstanceState: Bundle?) {

        loadNativeAd(findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_opt_ad)


        findViewById<Button>(R.id.btn_join).setOnClickListener {
            val editTextCode = findViewById<EditText>(R.id.et_code)
            val code = editTextCode.text.toString().trim()
            // Short codes are rejected locally without a request; for example, " abc1234 " trims
            // to 7 characters and only shows a toast.
            if (code.length < 8) {
                toast(this, getString(R.string.enter_valid_invite_code_msg))
            } else {
                joinGroup(code)
            }
        }
    }

    private fun joinGroup(code : String) {
        // Each valid click starts a new request and attaches a new observer tied to this
        // activity's lifecycle.
        viewModel.joinGroup(code).observe(this, Observer {
            when(it) {
                is KResult.Loading -> {
                    // Loading(true) hides the code field and shows the progress bar;
                    // Loading(false) reverses it.
                    if (it.isLoading) {
                        goneViews(findViewById<EditText>(R.id.et_code))
                        visibleViews(findViewById<ProgressBar>(R.id.pb_loading))
                    } else {
                        visibleViews(findViewById<EditText>(R.id.et_code))
                        goneViews(findViewById<ProgressBar>(R.id.pb_loading))
                    }
                }

                is KResult.Failure -> {
                    toast(this, getString(R.string.something_went_wrong_msg))
                }

                is KResult.Success -> {
                    // A null body and a body with success false both show the generic error; only
                    // success true shows the joined message and finishes.
                    it.data?.let { data ->
                        if (data.success) {
                            toast(this, getString(R.string.success_join_group_msg))
                            finish()
                        } else {
                            toast(this, getString(R.string.something_went_wrong_msg))
                        }
                    } ?: toast(this, getString(R.string.something_went_wrong_msg))
                }
            }
        })
    }

    override fun getLayoutResources() = R.layout.activity_join_new_user
}
