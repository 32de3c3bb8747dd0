/*
 * Loads a document's page rows from Room on each resume and builds one inflated item per page,
 * with its image and its edit and sign buttons. pages keeps the list from the most recent load,
 * and share() sends those files. Edit writes the document number to shared preferences and opens
 * the batch filter on the page's original capture. Sign opens AddSignatureActivity on the page's
 * file.
 */
package co.quarofen.scannerapp.preview.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import co.quarofen.scannerapp.R
import co.quarofen.scannerapp.analytics.AnalyticsTracker
import co.quarofen.scannerapp.db.DocumentImage
import co.quarofen.scannerapp.db.ScannerDatabase
import co.quarofen.scannerapp.filter.view.BatchFilterActivity
import co.quarofen.scannerapp.language.LanguageUtils
import co.quarofen.scannerapp.signature.view.AddSignatureActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A saved document: its name and its pages in page order, each of which can be edited or signed, and
 * the pages shared.
 */
class PreviewDocumentActivity : AppCompatActivity() {

    /**
     * Read from the intent in onCreate, which always runs before onResume uses it.
     */
    private lateinit var docNumber: String
    /**
     * Built on first use, which happens inside the IO block of onResume.
     */
    private val database by lazy { ScannerDatabase.getInstance(applicationContext) }
    /**
     * Empty until the first load finishes, and replaced by each later load.
     */
    private var pages = listOf<DocumentImage>()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtils.setLocale(newBase, LanguageUtils.getLanguage(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        // The screen needs a document number, and an intent without one throws here.
        docNumber = intent.getStringExtra("doc_number_key")!!
        findViewById<TextView>(R.id.docNameTextView).text = intent.getStringExtra("doc_name_key")
        findViewById<View>(R.id.shareButton).setOnClickListener { share() }
    }

    /** Pages are read again on each return, so a signed page shows signed. */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // The DAO call blocks, so it runs on the IO dispatcher; the views are then built back
            // on the main thread.
            pages = withContext(Dispatchers.IO) { database.documentImageDao().getDocumentImages(docNumber) }
            val pagesLayout = findViewById<LinearLayout>(R.id.pagesLinearLayout)
            // onResume runs on every return, so the old items are cleared first; without this the
            // pages would be listed again after the ones already shown.
            pagesLayout.removeAllViews()
            for (page in pages) {
                // The item is inflated against the layout for its layout params but not attached,
                // because addView attaches it below.
                val item = layoutInflater.inflate(R.layout.page_item_layout, pagesLayout, false)
                // The file's time is part of the key, so a page written again is not taken from the cache.
                Glide.with(item).load(page.imagePath).signature(ObjectKey(File(page.imagePath).lastModified()))
                        .into(item.findViewById<ImageView>(R.id.pageImageView))
                // Each listener captures the page of its own loop turn.
                item.findViewById<View>(R.id.editButton).setOnClickListener { edit(page) }
                item.findViewById<View>(R.id.signButton).setOnClickListener {
                    startActivity(Intent(this@PreviewDocumentActivity, AddSignatureActivity::class.java)
                            .putExtra("image_path", page.imagePath))
                }
                pagesLayout.addView(item)
            }
        }
    }

    /** The page goes back through the batch filter, from its original, to replace its image. */
    private fun edit(page: DocumentImage) {
        lifecycleScope.launch {
            val originalPath = withContext(Dispatchers.IO) { database.pageDao().getOriginalPath(page.id) }
            // Replaces the number that the launcher's scan button stores under this key with this
            // document's number before the batch filter opens.
            getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE).edit().putString("doc_number_key", docNumber).apply()
            val intent = Intent(this@PreviewDocumentActivity, BatchFilterActivity::class.java)
            intent.putExtra("coming_from_edit", true)
            // DocumentImage is Parcelable, so the whole row travels as an extra.
            intent.putExtra("doc_image_key", page)
            // The original path is sent, not the filtered image, so filters are applied again to
            // the unfiltered capture.
            intent.putStringArrayListExtra("temp_file_path_list", arrayListOf(originalPath))
            startActivity(intent)
        }
    }

    private fun share() {
        val uris = pages.mapTo(ArrayList<Uri>()) {
            // The authority has to match a FileProvider declared for this package, and the file
            // has to lie in its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            FileProvider.getUriForFile(this, "$packageName.provider", File(it.imagePath))
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "image/jpeg"
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // The receiving app gets read access to the content URIs only through this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
        (AnalyticsTracker.Companion).logShare(this, "share_images")
    }
}
