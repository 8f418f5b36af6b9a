/*
 * Serves the profile screen by forwarding logout, password change, profile and picture updates to
 * AccountRepository. The update calls return the repository's LiveData of KResult, so the caller
 * observes that object for the server's answer. updateUserStorage is a separate call for writing
 * changes to the stored user data.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UpdateUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.syvidor.k4retrofit.k4retro.imp.KResult

class ProfileViewModel(val accountRepository: AccountRepository) : ViewModel() {

    fun logout() {
        accountRepository.logout()
    }

    /**
     * getUser() reads a fresh copy from storage, so setting the password here leaves the stored
     * user as it was, whatever the server answers.
     */
    fun changePassword(password: String): MutableLiveData<KResult<ResponseObject>> {
        getUser().password = password
        // The request carries only the new password and the user's _id, which is read through
        // getUser() a second time.
        return accountRepository.changePassword(UpdateUser().apply {
            this.password = password
            user_id = getUser()._id
        })
    }

    fun updateProfile(updateUser: UpdateUser): MutableLiveData<KResult<ResponseObject>> {
        return accountRepository.updateProfile(updateUser)
    }

    fun updateProfilePic(updateUser: UpdateUser): MutableLiveData<KResult<ResponseObject>> {
        return accountRepository.updateProfilePic(updateUser)
    }

    /**
     * Returns accountRepository.user on each call, so changePassword reads it twice.
     */
    fun getUser(): User {
        return accountRepository.user
    }

    fun updateUserStorage(updateUser: UpdateUser) {
        accountRepository.updateUserStorage(updateUser)
    }
}
