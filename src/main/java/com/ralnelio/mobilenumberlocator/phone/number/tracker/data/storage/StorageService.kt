/*
 * Keeps login state, a contact-loaded flag and the current User in TinyDB, the key-value store
 * taken once from the application context, and builds a fixed list of time choices. Missing flags
 * read as false, and the user is written and read whole under KEY_USER, so updateUserStatus is a
 * read, change and write of the full object.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.KEY_CONTACT_LOAD
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.KEY_ISLOGEDIN
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.KEY_USER
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp

/**
 * Storage Service class for saving model to internal storage using tinyDB
 */
class StorageService {

    private val tinyDB: TinyDB

    init {
        tinyDB = TinyDB.getInstance(MobileNumberTrackerApp.instance)
    }

    fun isLoggedIn(): Boolean {
        return tinyDB.getBoolean(KEY_ISLOGEDIN, false)
    }
    fun setLoggedIn(value: Boolean) {
        tinyDB.putBoolean(KEY_ISLOGEDIN, value)
    }
    var isContactLoaded: Boolean
        get() = tinyDB.getBoolean(KEY_CONTACT_LOAD, false)
        set(value) = tinyDB.putBoolean(KEY_CONTACT_LOAD, value)

    /**
     * Null before the first login and after logout.
     */
    var user
        get() = tinyDB.getObject(KEY_USER, User::class.java)
        set(user) = tinyDB.putObject(KEY_USER, user)

    /**
     * The property above already takes the JVM names getUser and setUser, so these functions get
     * other JVM names to avoid a clash; this getter casts to non-null User, so it throws if
     * nothing is stored.
     */
    @JvmName("getStoredUser")
    fun getUser():User{
        return tinyDB.getObject(KEY_USER,User::class.java) as User
    }

    @JvmName("setStoredUser")
    fun setUser(user: User){
        tinyDB.putObject(KEY_USER,user)
    }

    /**
     * Needs a stored user, as getUser does; only online changes before the whole object is saved
     * back.
     */
    fun updateUserStatus(status:Int){
        val user= getUser()
        user.online=status
        setUser(user)
    }

    /**
     * Each read builds a new LiveData; postValue delivers the list later on the main thread, so
     * value is still null right after this returns. Times are milliseconds: 8 hours is
     * 60*1000*60*8 = 28,800,000, and the first entry carries 0.
     */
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
