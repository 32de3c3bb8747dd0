/*
 * Shows the language names from one resource array and stores the code at the same index of a
 * second array, so both arrays must list the languages in the same order. The current code is
 * checked when the screen opens.
 */
package co.quarofen.scannerapp.language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import co.quarofen.scannerapp.MainActivity
import co.quarofen.scannerapp.R

/**
 * Lists the languages the app is translated into. A choice is stored and the app starts again from
 * its launcher in that language.
 */
class ChangeLanguageActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtils.setLocale(newBase, LanguageUtils.getLanguage(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)
        val languageCodes = resources.getStringArray(R.array.language_codes)
        val listView = findViewById<ListView>(R.id.languageListView)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, resources.getStringArray(R.array.language_names))
        // indexOf gives -1 when the current code is not among the codes, for example a device
        // language the app has no translation for.
        listView.setItemChecked(languageCodes.indexOf(LanguageUtils.getLanguage(this)), true)
        listView.setOnItemClickListener { _, _, position, _ ->
            LanguageUtils.setLanguage(this, languageCodes[position])
            // NEW_TASK with CLEAR_TASK ends every activity in the task, this one included, so each
            // screen is created again and its attachBaseContext reads the new language.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
