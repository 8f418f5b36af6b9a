/*
 * Stores a list of strings as one JSON array string and reads it back with Gson, mapping null to
 * null both ways.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable

class EmailConvertor : Serializable {
    /**
     * For example ["a","b"] becomes ["a","b"] as JSON text, an empty list becomes [] and null
     * stays null.
     */
    fun from(list: List<String>?): String? {
        return if (list == null) null else Gson().toJson(list, object : TypeToken<List<String>?>() {}.type)
    }

    /**
     * The TypeToken keeps the element type as String, so the result is a List<String> rather than
     * a raw list.
     */
    fun to(json: String?): List<String>? {
        return if (json == null) null else Gson().fromJson<List<String>?>(json, object : TypeToken<List<String>?>() {}.type)
    }
}
