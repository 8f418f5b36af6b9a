/*
 * Decides where the splash screen goes: three seconds after construction it posts HomeActivity,
 * and AccountActivity is never posted here.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashViewModel : ViewModel() {
    private val splashState = MutableLiveData<SplashState>()
    fun getLiveData():LiveData<SplashState>{
        return splashState
    }

    init {
        // GlobalScope is not tied to this view model, so the post still happens if the view model
        // is cleared first.
        GlobalScope.launch {
            delay(3000)
            splashState.postValue(SplashState.HomeActivity)
        }
    }
}
