/*
 * Passes the email verification request from the screen to AccountRepository.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.EmailResponse
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.syvidor.k4retrofit.k4retro.imp.KResult

/**
 * Holds only the repository, supplied from outside, and keeps no state between sends.
 */
class EmailVerificationViewModel(private val accountRepository: AccountRepository) : ViewModel() {
    /**
     * Mails the verification code to the address; the fragment observes one LiveData per send.
     */
    fun sendMail(email: String, code: Int): MutableLiveData<KResult<EmailResponse>> {
        // Returns the repository's LiveData unchanged.
        return accountRepository.sendMail(email, code)
    }
}
