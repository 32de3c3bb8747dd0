package co.quarofen.scannerapp.language

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app's language, kept under "language_key" in "language_shared_pref"; until one is chosen it is
 * the device's.
 */
object LanguageUtils {

    fun getLanguage(context: Context): String = preferences(context).getString("language_key", null)
            ?: Locale.getDefault().language

    fun setLanguage(context: Context, language: String) {
        preferences(context).edit().putString("language_key", language).apply()
    }

    /** A context whose resources are those of the language. */
    fun setLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    private fun preferences(context: Context) = context.getSharedPreferences("language_shared_pref", Context.MODE_PRIVATE)
}
