/*
 * Tells the caller whether a user is logged in, by asking the DataManager's storage service.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.ViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager

class MainViewModel(private val dataManager: DataManager) : ViewModel() {

    fun isLoggedIn(): Boolean {
        return dataManager.storageService.isLoggedIn()
    }
}
