/*
 * Turns a Date into a JSON string with Gson and parses such a string back, with null passing
 * through unchanged in both directions.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.Date

class DateConvertor : Serializable {
    /**
     * A new Gson instance is built on each call, and the TypeToken pins the declared type to Date
     * so Gson uses its Date adapter.
     */
    fun from(date: Date?): String? {
        return if (date == null) null else Gson().toJson(date, object : TypeToken<Date?>() {}.type)
    }

    /**
     * Expects text in the form written by from; a null input returns null without parsing.
     */
    fun to(json: String?): Date? {
        return if (json == null) null else Gson().fromJson<Date?>(json, object : TypeToken<Date?>() {}.type)
    }
}
