/*
 * Shows the app's version name on the about screen, with the screen's strings in the language
 * saved by LanguageUtils.
 */
package co.quarofen.scannerapp.aboutapp

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.quarofen.scannerapp.R
import co.quarofen.scannerapp.language.LanguageUtils

class AboutAppActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The locale is applied before the activity's resources are first read, so every string on
        // this screen comes out in the chosen language.
        super.attachBaseContext(LanguageUtils.setLocale(newBase, LanguageUtils.getLanguage(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Looks up this app's own package, which is installed while it runs, and formats its
        // version name into the version string.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.versionTextView).text = getString(R.string.version, versionName)
    }
}
