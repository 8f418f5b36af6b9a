package com.ralnelio.mobilenumberlocator.phone.number.tracker.language

import android.content.Context

/**
 * Keeps the chosen language code in the app's preferences; English until one is chosen.
 */
class PreferenceHelper(context: Context) {
    private val preferences = context.getSharedPreferences("language_preferences", Context.MODE_PRIVATE)

    var currentLanguage: String
        get() = preferences.getString("current_language", null) ?: Language.ENGLISH.code
        set(value) = preferences.edit().putString("current_language", value).apply()
}
