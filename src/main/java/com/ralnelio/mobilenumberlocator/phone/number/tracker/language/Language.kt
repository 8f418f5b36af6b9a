package com.ralnelio.mobilenumberlocator.phone.number.tracker.language

/**
 * The languages the app offers, by the title shown in the picker and the locale code LocaleManager
 * saves.
 */
enum class Language(val title: String, val code: String) {
    ENGLISH("English", "en"),
    URDU("اردو", "ur")
}
