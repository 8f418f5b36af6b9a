/*
 * Converts a User to and from a JSON string with Gson, returning null whenever the input is null.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import java.io.Serializable

class UserConvertor : Serializable {
    /**
     * Gson writes the User's fields by reflection, so renaming a field in User changes the JSON it
     * produces.
     */
    fun from(user: User?): String? {
        return if (user == null) null else Gson().toJson(user, object : TypeToken<User?>() {}.type)
    }

    /**
     * A string saved by from maps back to a User with the same fields; JSON keys that match no
     * field are ignored by Gson.
     */
    fun to(json: String?): User? {
        return if (json == null) null else Gson().fromJson<User?>(json, object : TypeToken<User?>() {}.type)
    }
}
