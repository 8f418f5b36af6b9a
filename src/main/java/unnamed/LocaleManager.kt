/*
 * Stores the app language through PreferenceHelper and applies it to a context's resources by
 * setting the configuration's locale and layout direction. setNewLocale stores the language and
 * then applies it, while setLocale reapplies the stored one.
 */
package unnamed

import android.content.Context
import com.ralnelio.mobilenumberlocator.phone.number.tracker.language.PreferenceHelper
import java.util.Locale

object LocaleManager {

    var mEnglishFlag = "en"
    var mUrduFlag = "ur"

    fun setLocale(context: Context?): Context? {
        return setLanguage(context, getCurrentLanguage(context))
    }

    fun setNewLocale(context: Context, language: String) {
        PreferenceHelper(context).currentLanguage = language
        setLanguage(context, language)
    }

    // Falls back to English when no context is available
    fun getCurrentLanguage(context: Context?): String {
        if (context != null) {
            return PreferenceHelper(context).currentLanguage
        }

        return mEnglishFlag
    }

    fun setLanguage(context: Context?, language: String): Context? {

        if (context != null) {
            val locale = Locale(language)
            val res = context.resources
            val dm = res.displayMetrics
            val conf = res.configuration
            conf.locale = locale
            conf.setLayoutDirection(locale)
            // The change applies to these resources in place, so the caller gets back the same
            // context, not a new one.
            res.updateConfiguration(conf, dm)
            return context
        }
        // A null context comes back as null, with nothing applied.
        return context
    }
}
