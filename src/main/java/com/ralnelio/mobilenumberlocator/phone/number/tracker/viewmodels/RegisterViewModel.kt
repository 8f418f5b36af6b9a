/*
 * Runs user registration for the sign-up screen and reports progress and result through LiveData
 * that is mutable privately and read-only outside. Assigning registerUser starts the request, and
 * the repository callbacks post the loader flag to isRegistering and the ResponseResult to
 * responseResult. Email lookup and marking the user logged in are plain forwards.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseResult
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.OnApiCallback
import com.syvidor.k4retrofit.k4retro.imp.KResult

class RegisterViewModel(private val accountRepository: AccountRepository) : ViewModel() {

    private val mResponseResult = MutableLiveData<ResponseResult>()
    val responseResult: LiveData<ResponseResult>
        get() = mResponseResult

    private val mIsRegistering = MutableLiveData<Boolean>()
    val isRegistering: LiveData<Boolean>
        get() = mIsRegistering

    fun userFindByEmail(email: String?): MutableLiveData<KResult<ResponseObject>> = accountRepository.userFindByEmail(email)

    fun setUserLoggedIn(user: User?) {
        accountRepository.setUserLoggedIn(user)
    }

    /**
     * Assigning a non-null user starts a new registration every time, even for the same user,
     * while null only clears the field. The field is stored after the request has been started.
     */
    var registerUser: User? = null
        set(value) {
            if (value != null) {
                accountRepository.registerUser(value, object : OnApiCallback {
                    override fun onData(data: Any?) {
                        // postValue lets this callback run on any thread. Data that is not a
                        // ResponseResult makes the cast throw.
                        mResponseResult.postValue(data as ResponseResult)
                    }

                    override fun onSuccess(success: Boolean, message: String?) {

                    }

                    override fun onShowLoader(show: Boolean) {
                        mIsRegistering.postValue(show)
                    }
                })
            }
            field = value
        }


}
