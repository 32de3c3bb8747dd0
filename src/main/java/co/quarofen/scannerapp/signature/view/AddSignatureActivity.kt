/*
 * Loads the page bitmap through AddSignatureViewModel and lists the saved signature files in a
 * horizontal RecyclerView. A tapped signature is shown in signImageView over the page. Images
 * picked from other apps are copied to the cache, processed by the view model and stored as new
 * PNG files in the signature directory. Placement is kept in view coordinates, and save hands the
 * drawn page rectangle and the signature's box to the view model. placedSignaturePath stays null
 * until a signature is tapped, and tap-to-move and save do nothing until then.
 */
package co.quarofen.scannerapp.signature.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.quarofen.scannerapp.R
import co.quarofen.scannerapp.analytics.AnalyticsTracker
import co.quarofen.scannerapp.language.LanguageUtils
import co.quarofen.scannerapp.signature.adapter.SignatureAdapter
import co.quarofen.scannerapp.signature.viewmodel.AddSignatureViewModel
import co.quarofen.scannerapp.utils.FileStorage
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Signs a saved page: a saved signature, or one added from an image, is placed on the page and Save
 * stamps it into the page's file.
 */
class AddSignatureActivity : AppCompatActivity(), SignatureAdapter.OnSignClickListener {

    /**
     * Created on first use and kept for the life of this activity.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(AddSignatureViewModel::class.java) }
    /**
     * The same list backs the adapter, so each add is followed by a notify call.
     */
    private val signatureList = ArrayList<String>()
    private lateinit var signatureAdapter: SignatureAdapter
    private lateinit var signatureDirectory: File
    private lateinit var imagePath: String
    private lateinit var pageImageView: ImageView
    private lateinit var signImageView: ImageView
    private lateinit var recyclerView: RecyclerView
    /**
     * Set only in onSignClicked; save and tap-to-move check it.
     */
    private var placedSignaturePath: String? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtils.setLocale(newBase, LanguageUtils.getLanguage(newBase)))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_signature)
        imagePath = intent.getStringExtra("image_path")!!
        pageImageView = findViewById(R.id.pageImageView)
        signImageView = findViewById(R.id.signImageView)
        recyclerView = findViewById(R.id.recyclerView)

        val fileStorage = FileStorage(this)
        fileStorage.createDirectories()
        signatureDirectory = File(fileStorage.rootPath, FileStorage.SIGNATURE_DIRECTORY)
        // listFiles gives null when the directory cannot be listed, and the list then stays empty.
        // mapTo returns signatureList itself, so sort() orders that list. For the millisecond
        // names onActivityResult writes, string order is time order while the digit count stays
        // the same.
        signatureDirectory.listFiles()?.mapTo(signatureList) { it.absolutePath }?.sort()
        signatureAdapter = SignatureAdapter(signatureList, this)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = signatureAdapter

        // lifecycleScope runs on the main thread, so the bitmap is set on the view there once the
        // view model returns it.
        lifecycleScope.launch { pageImageView.setImageBitmap(viewModel.getResizedBitmap(imagePath)) }
        // A tap on the page moves the placed signature's centre there.
        pageImageView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && placedSignaturePath != null) {
                // Example: with a signature 300 wide, a tap at x 500 puts its left edge at 350, so
                // its centre lands under the finger.
                signImageView.x = event.x - signImageView.layoutParams.width / 2f
                signImageView.y = event.y - signImageView.layoutParams.height / 2f
            }
            // Every touch is taken; only the lift moves the signature.
            true
        }
        findViewById<View>(R.id.addButton).setOnClickListener {
            // The chosen image comes back in onActivityResult under PICK_IMAGE_REQUEST_CODE.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE)
        }
        findViewById<View>(R.id.saveButton).setOnClickListener { save() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, a cancel, or a result with no URI are ignored.
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != RESULT_OK || uri == null) return
        lifecycleScope.launch {
            // A millisecond name keeps each added signature in its own file.
            val signatureFile = File(signatureDirectory, "${System.currentTimeMillis()}.png")
            withContext(Dispatchers.IO) {
                val pickedFile = File(cacheDir, "picked_signature")
                // The content URI is copied to a cache file because the view model takes a path.
                // The same cache file is overwritten on each pick.
                contentResolver.openInputStream(uri)!!.use { input -> pickedFile.outputStream().use { input.copyTo(it) } }
                val signature = viewModel.getProcessedSignature(pickedFile.absolutePath)
                FileOutputStream(signatureFile).use { signature.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // Back on the main thread, after the PNG is written, the new file is added at the end
            // of the list.
            signatureList.add(signatureFile.absolutePath)
            signatureAdapter.notifyItemInserted(signatureList.size - 1)
        }
    }

    /** The tapped signature is placed at the centre of the page, a third of the page's width wide. */
    override fun onSignClicked(imageView: View) {
        // The tapped view's adapter position is its index in signatureList.
        val signaturePath = signatureList[recyclerView.getChildAdapterPosition(imageView)]
        val signature = BitmapFactory.decodeFile(signaturePath)
        val page = shownPageRect()
        val width = page.width() / 3
        // Keeps the signature's proportions: a page drawn 900 wide gives a width of 300, and a 600
        // by 200 signature then gets a height of 100.
        val height = width * signature.height / signature.width
        // The float size is cut to whole pixels for the layout params.
        signImageView.layoutParams = FrameLayout.LayoutParams(width.toInt(), height.toInt())
        signImageView.x = page.centerX() - width / 2
        signImageView.y = page.centerY() - height / 2
        signImageView.setImageBitmap(signature)
        signImageView.visibility = View.VISIBLE
        placedSignaturePath = signaturePath
    }

    /** Where the page is drawn inside its view, which keeps the page's proportions. */
    private fun shownPageRect(): RectF {
        val drawable = pageImageView.drawable
        // The drawable's own size is mapped through the view's image matrix, giving the page's
        // drawn rectangle in view coordinates.
        val rect = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        pageImageView.imageMatrix.mapRect(rect)
        return rect
    }

    private fun save() {
        // Nothing happens until a signature has been placed.
        val signaturePath = placedSignaturePath ?: return
        val page = shownPageRect()
        // Left, top, right, bottom of the placed signature, in view coordinates.
        val box = floatArrayOf(signImageView.x, signImageView.y,
                signImageView.x + signImageView.layoutParams.width, signImageView.y + signImageView.layoutParams.height)
        lifecycleScope.launch {
            // The drawn page's size and its left and top offsets go with the box, all in the same
            // view coordinates, along with the view's current rotation.
            viewModel.saveSignedImage(imagePath, signaturePath, page.width().toInt(), page.height().toInt(),
                    box, page.left, page.top, signImageView.rotation)
            (AnalyticsTracker.Companion).logSign(this@AddSignatureActivity, "sign_document")
            // Finishing after the save returns to the preview, whose onResume reads the pages
            // again and shows this one signed.
            finish()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult.
         */
        private const val PICK_IMAGE_REQUEST_CODE = 20
    }
}
