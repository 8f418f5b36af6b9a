/*
 * Supports the login screen by forwarding authentication, user lookup by email and marking a user
 * as logged in to AccountRepository.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.syvidor.k4retrofit.k4retro.imp.KResult

class LoginViewModel(private val accountRepository: AccountRepository) : ViewModel() {


    fun authUser(user: User): MutableLiveData<KResult<ResponseObject>> {
        return accountRepository.authUser(user)
    }

    /**
     * Accepts null, which is passed to the repository unchanged.
     */
    fun setUserLoggedIn(user: User?) {
        accountRepository.setUserLoggedIn(user)
    }

    /**
     * The email may be null and goes to the repository as given.
     */
    fun userFindByEmail(email: String?): MutableLiveData<KResult<ResponseObject>>{
        return accountRepository.userFindByEmail(email)
    }
}
