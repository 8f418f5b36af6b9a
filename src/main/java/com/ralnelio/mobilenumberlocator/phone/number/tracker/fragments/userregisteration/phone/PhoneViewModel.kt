/*
 * Passes phone lookups from PhoneFragment straight to the AccountRepository given to its
 * constructor, returning the repository's LiveData of KResult states for the caller to observe.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.syvidor.k4retrofit.k4retro.imp.KResult

class PhoneViewModel(private val accountRepository: AccountRepository) : ViewModel() {
    fun findUserByPhone(phone: String): MutableLiveData<KResult<ResponseObject>> {
        return accountRepository.findUserByPhone(phone)
    }
}
