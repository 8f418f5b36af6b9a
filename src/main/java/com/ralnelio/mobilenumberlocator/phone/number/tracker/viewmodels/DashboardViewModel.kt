/*
 * Gives the dashboard the current user, read from AccountRepository on each call.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.ViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository

class DashboardViewModel(private val accountRepository: AccountRepository) : ViewModel() {
    /**
     * The user property is read again on every call, so later changes in the repository show up.
     */
    fun getUser(): User {
        return accountRepository.user
    }
}
