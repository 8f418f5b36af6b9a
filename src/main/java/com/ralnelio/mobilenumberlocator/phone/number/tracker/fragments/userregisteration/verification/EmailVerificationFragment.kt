/*
 * Verifies the registered email with a numeric code. When the fragment is reported visible, a code
 * is generated once and sent through the view model. Each OTP edit compares the typed number with
 * that code and reports the match to the OnNextChangeListener. A successful send shows a message
 * and starts a 60-second countdown that keeps resend disabled. verificationCode, isVerify,
 * isTimerStarted and timer are shared across these callbacks and outlive a recreated view.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.countDownTimer
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.baseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setLightStatusBar
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.EmailResponse
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import com.syvidor.k4retrofit.k4retro.imp.KResult
import kotlinx.android.synthetic.main.fragment_email_verification.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class EmailVerificationFragment : BaseFragment {
    val viewModel by viewModel<EmailVerificationViewModel>()

    /**
     * -1 means no code has been generated yet; sendMail only generates and sends while it is still
     * -1.
     */
    private var verificationCode = -1
    private var isVerify = false
    private var isTimerStarted = false
    private var timer: CountDownTimer? = null
    private var listener: OnNextChangeListener? = null

    constructor() : super()

    /**
     * The no-argument constructor leaves listener null, so every onNextChanged call becomes a
     * no-op.
     */
    constructor(listener: OnNextChangeListener?) : super() {
        this.listener = listener
    }

    override fun getLayoutResources(): Int {
        return R.layout.fragment_email_verification
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseActivity.setLightStatusBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host is told not to advance as soon as the view exists; the later call re-reports
        // isVerify, which may already be true if the view was recreated after a match.
        listener?.onNextChanged(false)

        loadNativeAd(requireView().findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)

        btn_resend.setOnClickListener {
            // Resend sends the existing verificationCode again rather than a new one, so any
            // earlier email's code still matches.
            viewModel.sendMail(baseActivity.userRegister.email, verificationCode)
                .observe(viewLifecycleOwner) { result: KResult<EmailResponse> -> emailResponse(result) }
        }

        listener?.onNextChanged(isVerify)

        otp_view.onChange {
            // Blank input returns before toInt, which would throw on empty text; isVerify keeps
            // its previous value.
            if (it.isNullOrBlank()) {
                return@onChange
            }
            // For example, with code 4821, typing "4821" sets isVerify true and enables Next,
            // while "482" sets it false.
            isVerify = otp_view.text.toString().toInt() == verificationCode
            listener?.onNextChanged(isVerify)

        }
    }


    /**
     * Loading is ignored, a failure only shows a toast, and only a success reveals the message and
     * tries to start the countdown.
     */
    fun emailResponse(result: KResult<EmailResponse>) {
        when (result) {
            is KResult.Loading -> {
            }
            is KResult.Failure -> {
                baseActivity.toast(getString(R.string.something_went_wrong_msg))
            }
            is KResult.Success -> {
                tvVerifictioncodeMsg.visibility = View.VISIBLE
                startTimer()
            }
        }
    }

    fun startTimer() {
        // No countdown starts once the code matches or while one is running, so repeated
        // successful sends never stack timers.
        if (isVerify || isTimerStarted) {
            return
        }
        btn_resend.isEnabled = false
        isTimerStarted = true
        // The countdown runs 60000 ms in 1000 ms ticks; with 45000 ms left, the button reads "45
        // secs".
        timer = countDownTimer(
            60000,
            1000,
            onTick = {
                btn_resend.text = "${it / 1000} secs"
            }
        ) {
            // On finish, the flag and label are reset and resend is enabled again.
            isTimerStarted = false
            btn_resend.text = getString(R.string.resend)
            btn_resend.isEnabled = true
            timer?.cancel()
        }
        timer?.start()
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            baseActivity.log(baseActivity.userRegister.toString())
            // sendMail observes with viewLifecycleOwner, so it depends on the view already
            // existing when visibility is reported.
            sendMail()
        }
    }

    private fun sendMail() {
        if (baseActivity.userRegister.email.isNotEmpty() && verificationCode == -1) {
            verificationCode = Utils.generateCode()
            viewModel.sendMail(baseActivity.userRegister.email, verificationCode)
                .observe(viewLifecycleOwner) { result: KResult<EmailResponse> -> emailResponse(result) }
        }
    }

    override fun onDestroy() {
        // The timer is cancelled so that its tick and finish callbacks never touch btn_resend
        // after the fragment is destroyed.
        timer?.cancel()
        timer = null
        super.onDestroy()
    }
}
