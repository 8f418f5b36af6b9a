package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import java.io.Serializable

/**
 * Stores a User as a JSON string. Null stays null in both directions.
 */
class UserConvertor : Serializable {
    fun from(obj: User?): String? {
        return if (obj == null) null else Gson().toJson(obj, object : TypeToken<User?>() {}.type)
    }

    fun to(str: String?): User? {
        // Fields missing from the JSON are left as Gson sets them, not as the constructor
        // defaults.
        return if (str == null) null else Gson().fromJson<User?>(str, object : TypeToken<User?>() {}.type)
    }
}
