package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp

/**
 * Storage Service class for saving model to internal storage using tinyDB
 */
class StorageService {

    private val tinyDB: TinyDB

    init {
        tinyDB = TinyDB.getInstance(MobileNumberTrackerApp.instance as Context)
    }

    fun isLoggedIn(): Boolean {
        return tinyDB.getBoolean("key_is_logged_in", false)
    }
    fun setLoggedIn(value: Boolean) {
        tinyDB.putBoolean("key_is_logged_in", value)
    }
    var isContactLoaded: Boolean
        get() = tinyDB.getBoolean("key_contact_loaded", false)
        set(value) = tinyDB.putBoolean("key_contact_loaded", value)

    /**
     * Null before the first login and after logout.
     */
    var user
        get() = tinyDB.getObject("key_user", User::class.java)
        set(user) = tinyDB.putObject("key_user", user)

    @JvmName("getStoredUser")
    fun getUser():User{
        return tinyDB.getObject("key_user",User::class.java) as User
    }

    @JvmName("setStoredUser")
    fun setUser(user: User){
        tinyDB.putObject("key_user",user)
    }

    fun updateUserStatus(status:Int){
        val user= getUser()
        user.online=status
        setUser(user)
    }

    val listTimes: LiveData<List<TimeModel>> get() {
        val data= MutableLiveData<List<TimeModel>>()
        val list:MutableList<TimeModel> = ArrayList()
        list.add(TimeModel("Set Time",0))
        list.add(TimeModel("1 minutes",60*1000))
        list.add(TimeModel("15 minutes",60*1000* 15))
        list.add(TimeModel("1 hour",60*1000* 60))
        list.add(TimeModel("8 hours",60*1000* 60*8))
        data.postValue(list)
        return data
    }



}
