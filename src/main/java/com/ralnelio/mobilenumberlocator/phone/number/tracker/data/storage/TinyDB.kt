package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Key-value store over the app's SharedPreferences. Objects are kept as their Gson JSON.
 */
class TinyDB private constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("tiny_db", Context.MODE_PRIVATE)

    companion object {
        fun getInstance(context: Context) = TinyDB(context.applicationContext)
    }

    fun getBoolean(key: String, defaultValue: Boolean = false) = preferences.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getInt(key: String, defaultValue: Int = 0) = preferences.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    /**
     * Null when nothing (or null) is stored under key. The return type is Gson's, unchecked for
     * null, so a property may hand it out as non-null and still accept null.
     */
    fun <T> getObject(key: String, classOfT: Class<T>) = Gson().fromJson(preferences.getString(key, null), classOfT)

    fun putObject(key: String, value: Any?) = preferences.edit().putString(key, Gson().toJson(value)).apply()
}
