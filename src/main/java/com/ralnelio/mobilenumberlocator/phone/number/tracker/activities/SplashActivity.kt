/*
 * Gates entry to the main screen behind two stored flags: acceptance of the terms-of-service
 * dialog and the on-screen agreement. The agreement flag is read once when the activity is ready,
 * and the view model's live data opens MainActivity only when it emits SplashState.HomeActivity
 * and that flag was already set. First-time users instead tick the checkbox to enable the
 * agreement button, which saves the flag and navigates at once. Declining the terms dialog closes
 * the activity.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.browseChromeTab
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadAnimation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.TinyDB
import com.ralnelio.mobilenumberlocator.phone.number.tracker.dialogs.TermServiceAllowDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnAllowTermServices
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.SplashState
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.SplashViewModel
import kotlinx.android.synthetic.main.activity_splash.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity : BaseActivity() {
    override fun getLayoutResources(): Int {
        return R.layout.activity_splash
    }

    val viewModel by viewModel<SplashViewModel>()

    override fun onActivityReady(savedInstanceState: Bundle?) {
        // This value is captured once, so agreeing during this session never triggers the
        // observer; the agreement button navigates on its own instead.
        val isAgree = TinyDB.getInstance(this).getBoolean("key_is_agree")
        viewModel.getLiveData().observe(this, Observer<SplashState> {
            if (it is SplashState.HomeActivity && isAgree) {
                goToMainActivity()
            }
        })
        agreementChecked.setOnLinkClickListener { browseChromeTab(it) }
        agreement.startAnimation(loadAnimation(R.anim.from_bottom))
        iv_icon.startAnimation(loadAnimation(R.anim.enter_from_right))
        apptitle.startAnimation(loadAnimation(R.anim.translate_from_left))
        checkAgreement(isAgree)
        agreement.setOnClickListener {
            TinyDB.getInstance(this).putBoolean("key_is_agree", true)
            goToMainActivity()
        }

        // Keeps the agreement button enabled only while the checkbox is ticked.
        agreementChecked.setOnCheckedChangeListener { _, checked ->
            agreement.isEnabled = checked
        }
    }

    fun checkAgreement(isAgree: Boolean) {
        // A missing key reads as false, so the first launch shows the dialog; the early return
        // also skips disabling the button below.
        if (!TinyDB.getInstance(this).getBoolean("key_allow_term_service", false)) {
            displayTermServiceDialog()
            return
        }
        // Returning users see only the progress views while waiting for the view model to emit.
        if (isAgree) {
            agreement.visibility = View.GONE
            agreementChecked?.visibility = View.GONE
            policyText.visibility = View.GONE
            textView.visibility = View.VISIBLE
            dot_progress_bar.visibility = View.VISIBLE
            waitprogress.visibility = View.GONE
        }
        // The button stays disabled until the checkbox listener enables it.
        agreement.isEnabled = false
    }

    fun displayTermServiceDialog() {
        val dialog = TermServiceAllowDialog(object : OnAllowTermServices {
            override fun onTermServiceAllow(allow: Boolean) {
                if (allow) {
                    TinyDB.getInstance(this@SplashActivity).putBoolean("key_allow_term_service", true)
                } else {
                    TinyDB.getInstance(this@SplashActivity).putBoolean("key_allow_term_service", false)
                    finish()
                }
            }
        })
        // Not cancelable, so the user must explicitly allow or deny.
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "TermServiceAllow")
    }

    private fun goToMainActivity() {
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so pressing Back from MainActivity
        // does not return here.
        finish()
    }
}
