/*
 * Backs the password reset screen with two AccountRepository calls, both named forgetPassword and
 * told apart only by their parameters.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.EmailResponse
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.syvidor.k4retrofit.k4retro.imp.KResult

class ForgetPasswordViewModel(val accountRepository: AccountRepository) : ViewModel() {

    /**
     * Uses the one-argument overload, which returns a KResult wrapping a ResponseObject.
     */
    fun forgetPassword(email: String): LiveData<KResult<ResponseObject>> {
        return accountRepository.forgetPassword(email)
    }

    /**
     * Uses the two-argument overload, which returns an EmailResponse LiveData; password may be
     * null.
     */
    fun sendEmail(email: String, password: String?): LiveData<EmailResponse> {
        return accountRepository.forgetPassword(email, password)
    }


}
