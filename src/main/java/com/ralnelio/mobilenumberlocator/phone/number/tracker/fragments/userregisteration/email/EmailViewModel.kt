/*
 * Forwards email availability checks for a User to AccountRepository.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.syvidor.k4retrofit.k4retro.imp.KResult

class EmailViewModel constructor(private val accountRepository: AccountRepository) : ViewModel() {

    /**
     * Nothing is cached here: each call goes to the repository, and its LiveData is handed back
     * unchanged for the caller to observe.
     */
    fun checkEmailAvailability(user: User): MutableLiveData<KResult<ResponseObject>> {
        return accountRepository.checkEmailAvailability(user)
    }
}
