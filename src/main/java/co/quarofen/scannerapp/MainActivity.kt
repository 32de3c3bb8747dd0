package co.quarofen.scannerapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import co.quarofen.scannerapp.analytics.AnalyticsTracker
import co.quarofen.scannerapp.camera.view.CameraActivity
import co.quarofen.scannerapp.language.LanguageUtils
import co.quarofen.scannerapp.settings.SettingsActivity
import co.quarofen.scannerapp.settings.ThemePreferences
import co.quarofen.scannerapp.whatsnew.WhatsNewHelper

/**
 * The launcher: applies the saved theme, records the install and the version, and opens Scan and Settings.
 */
class MainActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtils.setLocale(newBase, LanguageUtils.getLanguage(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved theme modes: 1 follow system, 2 light, 3 dark.
        AppCompatDelegate.setDefaultNightMode(when (ThemePreferences.INSTANCE.getThemeMode(this)) {
            2 -> AppCompatDelegate.MODE_NIGHT_NO
            3 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        })
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        (AnalyticsTracker.Companion).trackFirstInstall(this)
        WhatsNewHelper.companion.recordVersion(this)
        WhatsNewHelper.companion.showWhatsNew(this)

        findViewById<View>(R.id.scanButton).setOnClickListener {
            // Each scan is a new document, numbered one more than the last. doc_number_key also takes
            // the number of a document being edited, so the count is kept apart.
            val preferences = getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE)
            val docNumber = preferences.getInt("last_doc_number", 0) + 1
            preferences.edit().putInt("last_doc_number", docNumber).putString("doc_number_key", docNumber.toString()).apply()
            startActivity(Intent(this, CameraActivity::class.java))
        }
        findViewById<View>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }
}
