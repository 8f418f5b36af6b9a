package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.Date

/**
 * Type converter that stores a Date as a JSON string. Null passes through unchanged in both
 * directions.
 */
class DateConvertor : Serializable {
    fun from(obj: Date?): String? {
        // A new Gson instance is built on each call, so the converter holds no state.
        return if (obj == null) null else Gson().toJson(obj, object : TypeToken<Date?>() {}.type)
    }

    /**
     * Reads back only what from() wrote: a JSON value that Gson can parse as a Date.
     */
    fun to(str: String?): Date? {
        return if (str == null) null else Gson().fromJson<Date?>(str, object : TypeToken<Date?>() {}.type)
    }
}
