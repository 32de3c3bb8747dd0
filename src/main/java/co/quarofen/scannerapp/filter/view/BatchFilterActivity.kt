/*
 * Lets the user choose a filter (original, magic color, gray, black & white) for each page of a
 * batch of cropped scans, then saves the filtered pages as a document. onCreate reads the intent
 * extras and the current document number from shared preferences, fills a ViewPager2 with the
 * cropped paths, and wires four filter buttons that ask the current page's FilterFragment to apply
 * a filter. The choice for each page lives in FilterViewModel.filterMap, keyed by page position.
 * Each page change rebuilds small previews of every filter from one 93x70 bitmap. Saving decodes
 * each full page again, applies its chosen filter through ImageNative and writes JPEGs, then moves
 * the temp files into the originals directory and either updates one edited page or inserts the
 * document with its pages, before opening the preview screen.
 */
package co.quarofen.scannerapp.filter.view

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import co.quarofen.scannerapp.R
import co.quarofen.scannerapp.analytics.AnalyticsTracker
import co.quarofen.scannerapp.animation.NudgeAnimator
import co.quarofen.scannerapp.camera.view.CameraActivity
import co.quarofen.scannerapp.db.DocumentEntity
import co.quarofen.scannerapp.db.DocumentImage
import co.quarofen.scannerapp.db.PageEntity
import co.quarofen.scannerapp.db.ScannerDatabase
import co.quarofen.scannerapp.events.DocumentEvents
import co.quarofen.scannerapp.imagefilter.adapter.ImagePagerAdapter
import co.quarofen.scannerapp.imagefilter.viewmodel.FilterViewModel
import co.quarofen.scannerapp.language.LanguageUtils
import co.quarofen.scannerapp.nativecode.ImageNative
import co.quarofen.scannerapp.preview.view.PreviewDocumentActivity
import co.quarofen.scannerapp.utils.AdManager
import co.quarofen.scannerapp.utils.DocumentType
import co.quarofen.scannerapp.utils.FileStorage
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatchFilterActivity : AppCompatActivity() {

    /**
     * Pages shown and saved. Comes from the "file_path_list" extra; when that extra is absent,
     * this field and tempFilePathList refer to the same list.
     */
    private lateinit var croppedFilePathList: ArrayList<String>
    /**
     * Required extra: the !! throws if it is missing. On save these files are moved to the
     * originals directory, one per page, so index i lines up with saved page i.
     */
    private lateinit var tempFilePathList: ArrayList<String>
    private lateinit var progressDialog: ProgressDialog
    private lateinit var viewModel: FilterViewModel
    private lateinit var fileUtils: FileStorage
    private lateinit var database: ScannerDatabase
    /**
     * Holds the 93x70 thumbnail of the current page. It is overwritten on each page change and
     * used by loadImage when a filter returns null.
     */
    private lateinit var scaledBitmap: Bitmap
    /**
     * Tracks the preview work for the selected page so that selecting another page can cancel it.
     */
    private var previewJob: Job? = null

    /**
     * Holds the moved original paths, in the same order as the saved JPEGs, for the PageEntity
     * rows.
     */
    private val originalFilePathList = ArrayList<String>()

    /**
     * When false, leaving this screen with back opens CameraActivity again.
     */
    private var comingFromCrop = false
    /**
     * When true, the save replaces the single page in docImage instead of adding pages.
     */
    private var comingFromEdit = false

    private var docImage: DocumentImage? = null
    private var documentType: DocumentType? = null
    private val imageNative = ImageNative()
    /**
     * These lookups are only valid after setContentView in onCreate has run.
     */
    private val viewPager by lazy { findViewById<ViewPager2>(R.id.viewPager) }
    private val countTextView by lazy { findViewById<TextView>(R.id.countTextView) }
    private val originalLinearLayout by lazy { findViewById<View>(R.id.originalLinearLayout) }
    private val magicLinearLayout by lazy { findViewById<View>(R.id.magicLinearLayout) }
    private val grayLinearLayout by lazy { findViewById<View>(R.id.grayLinearLayout) }
    private val bwLinearLayout by lazy { findViewById<View>(R.id.bwLinearLayout) }
    private val originalImageView by lazy { findViewById<ImageView>(R.id.originalImageView) }
    private val magicImageView by lazy { findViewById<ImageView>(R.id.magicImageView) }
    private val grayImageView by lazy { findViewById<ImageView>(R.id.grayImageView) }
    private val bwImageView by lazy { findViewById<ImageView>(R.id.bwImageView) }
    private val saveButton by lazy { findViewById<View>(R.id.saveButton) }
    private val nudgeLinearLayout by lazy { findViewById<View>(R.id.nudgeLinearLayout) }

    /**
     * Wraps the base context in the saved language's locale before resources resolve, so strings
     * such as R.string.loading appear in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = LanguageUtils.getLanguage(newBase)
        val context = LanguageUtils.setLocale(newBase, lang)
        super.attachBaseContext(context)
    }

    /**
     * onCreate also calls this when no document number is stored. The activity finishes in both
     * cases.
     */
    override fun onBackPressed() {
        if (!comingFromCrop) {
            startActivity(Intent(this, CameraActivity::class.java))
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_filter)

        // Colouring the navigation bar is limited to API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        comingFromCrop = intent.getBooleanExtra("coming_from_crop", false)
        comingFromEdit = intent.getBooleanExtra("coming_from_edit", false)
        documentType = intent.getSerializableExtra("document_type") as DocumentType?
        docImage = intent.getParcelableExtra("doc_image_key") as DocumentImage?

        val sharedPreferences = getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE)
        // A null document number means no document is in progress. The screen then leaves through
        // onBackPressed and returns before any view is wired.
        val docNumber = sharedPreferences.getString("doc_number_key", null)
        if (docNumber == null) {
            Toast.makeText(applicationContext, "Error, please try again!", Toast.LENGTH_SHORT).show()
            onBackPressed()
            return
        }

        // This is the default name. On save it is replaced by the stored document name, or by a
        // name based on the ID-card type.
        var docName = "New Doc $docNumber"

        viewModel = ViewModelProvider(this).get(FilterViewModel::class.java)
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.loading))
        fileUtils = FileStorage(this)
        database = ScannerDatabase.getInstance(applicationContext)
        tempFilePathList = intent.getStringArrayListExtra("temp_file_path_list")!!

        croppedFilePathList = if (intent.getStringArrayListExtra("file_path_list") != null) {
            intent.getStringArrayListExtra("file_path_list")!!
        } else {
            tempFilePathList
        }

        val imagePagerAdapter = ImagePagerAdapter(this, croppedFilePathList)
        viewPager.adapter = imagePagerAdapter
        // Receives the saved JPEG paths in page order. The save listener captures it, and it is
        // reused across save attempts.
        val updatedFilePathList = ArrayList<String>(croppedFilePathList.size)

        // A single page needs no "1/1" counter.
        if (croppedFilePathList.size == 1) {
            countTextView.visibility = TextView.INVISIBLE
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // For example, position 0 of three pages shows "1/3".
                countTextView.text = "${position + 1}/${croppedFilePathList.size}"
                // Selected filter per page: 1 magic color, 2 black & white, 3 gray
                val filter = viewModel.filterMap[position]

                // A missing entry or 0 means no filter, so Original is highlighted. Exactly one of
                // the four options is activated for each known code.
                if (filter == 0 || filter == null) {
                    originalLinearLayout.isActivated = true
                    magicLinearLayout.isActivated = false
                    grayLinearLayout.isActivated = false
                    bwLinearLayout.isActivated = false

                } else {
                    when (filter) {
                        1 -> {
                            originalLinearLayout.isActivated = false
                            magicLinearLayout.isActivated = true
                            grayLinearLayout.isActivated = false
                            bwLinearLayout.isActivated = false

                        }

                        2 -> {
                            originalLinearLayout.isActivated = false
                            magicLinearLayout.isActivated = false
                            grayLinearLayout.isActivated = false
                            bwLinearLayout.isActivated = true
                        }

                        3 -> {
                            originalLinearLayout.isActivated = false
                            magicLinearLayout.isActivated = false
                            grayLinearLayout.isActivated = true
                            bwLinearLayout.isActivated = false

                        }
                    }
                }


                val filePath = croppedFilePathList.get(position)

                // The preview bitmap is decoded at 93x70 off the main thread. All three filter
                // previews are built from this small copy, not the full page. Selecting another
                // page cancels the previews still being made for the one before.
                previewJob?.cancel()
                // lifecycleScope cancels this job when the activity is destroyed, as well as on
                // the next page change.
                previewJob = lifecycleScope.launch {
                    // Glide's submit().get() blocks until the bitmap is ready, so it runs on the
                    // IO dispatcher. centerCrop fills the whole 93x70 box.
                    scaledBitmap = withContext(Dispatchers.IO) {
                        Glide.with(originalImageView)
                            .asBitmap()
                            .load(filePath)
                            .centerCrop()
                            .submit(93, 70)
                            .get()
                    }
                    originalImageView.setImageBitmap(scaledBitmap)

                    // The three previews are built concurrently as child coroutines, so cancelling
                    // previewJob stops them too. Each filter itself runs on Dispatchers.Default.
                    launch {
                        loadImage(magicImageView, getMagicColorBmp(scaledBitmap))
                    }
                    launch {
                        loadImage(grayImageView, getGrayBmp(scaledBitmap))
                    }
                    launch {
                        loadImage(bwImageView, getBWBmp(scaledBitmap))
                    }

                }
            }
        })

        // Showing the original needs no dialog because showOriginal is called directly on the main
        // thread.
        originalLinearLayout.setOnClickListener {
            originalLinearLayout.isActivated = true
            magicLinearLayout.isActivated = false
            grayLinearLayout.isActivated = false
            bwLinearLayout.isActivated = false

            // Page fragments are tagged "f" + position by the pager adapter
            val filterFragment = supportFragmentManager.findFragmentByTag("f" + viewPager.currentItem) as FilterFragment?
            filterFragment?.showOriginal()
        }

        // The option is highlighted before the filter runs. If the fragment reports failure, the
        // highlight is removed and no option is left highlighted.
        magicLinearLayout.setOnClickListener {
            originalLinearLayout.isActivated = false
            magicLinearLayout.isActivated = true
            grayLinearLayout.isActivated = false
            bwLinearLayout.isActivated = false

            // The dialog cannot be cancelled, so it blocks other taps while the page is filtered.
            lifecycleScope.launch {
                progressDialog.show()

                val filterFragment = supportFragmentManager.findFragmentByTag("f" + viewPager.currentItem) as FilterFragment?

                if (filterFragment == null) {
                    progressDialog.dismiss()
                    return@launch
                }
                val isApplied = filterFragment.applyMagicColor()

                if (!isApplied) magicLinearLayout.isActivated = false
                progressDialog.dismiss()

            }

        }

        // This works like the magic color option, but uses the fragment's black & white filter.
        bwLinearLayout.setOnClickListener {
            originalLinearLayout.isActivated = false
            magicLinearLayout.isActivated = false
            grayLinearLayout.isActivated = false
            bwLinearLayout.isActivated = true

            lifecycleScope.launch {
                progressDialog.show()

                val filterFragment = supportFragmentManager.findFragmentByTag("f" + viewPager.currentItem) as FilterFragment?

                if (filterFragment == null) {
                    progressDialog.dismiss()
                    return@launch
                }

                val isApplied = filterFragment.applyBW()

                if (!isApplied) bwLinearLayout.isActivated = false
                progressDialog.dismiss()
            }

        }

        // This works like the magic color option, but uses the fragment's gray filter.
        grayLinearLayout.setOnClickListener {
            originalLinearLayout.isActivated = false
            magicLinearLayout.isActivated = false
            grayLinearLayout.isActivated = true
            bwLinearLayout.isActivated = false

            lifecycleScope.launch {
                progressDialog.show()
                val filterFragment = supportFragmentManager.findFragmentByTag("f" + viewPager.currentItem) as FilterFragment?

                if (filterFragment == null) {
                    progressDialog.dismiss()
                    return@launch
                }

                val isApplied = filterFragment.applyGray()

                if (!isApplied) grayLinearLayout.isActivated = false
                progressDialog.dismiss()

            }
        }

        // Writes one JPEG per page with its filter applied, then records the document in the
        // database and opens the preview.
        saveButton.setOnClickListener {

            var hasOOMException = false

            lifecycleScope.launch {

                NudgeAnimator.stop("nude_filter", WeakReference(nudgeLinearLayout))
                // One timestamp is taken before any work, and the document entity uses it as its
                // time.
                val timeInMillis = System.currentTimeMillis()
                progressDialog.show()
                // A save tried again after running out of memory starts its page list afresh.
                updatedFilePathList.clear()
                // The index is declared outside the try so that the out-of-memory handler can log
                // how far the save got.
                var i = 0
                try {
                    while (i < imagePagerAdapter.itemCount) {
                        val originalBmp: Bitmap = withContext(Dispatchers.IO) {
                            // Each page is decoded from disk at full size, not from the pager's
                            // images, so the filter runs on the whole page.
                            BitmapFactory.decodeFile(croppedFilePathList[i])
                        }
                        var filteredBmp: Bitmap? = null
                        val filter = viewModel.filterMap[i]
                        // The codes match the preview: 1 magic, 2 black & white, 3 gray. Any other
                        // value, or a filter that returns null, saves the unfiltered bitmap.
                        when (filter) {
                            1 -> filteredBmp = getMagicColorBmp(originalBmp)
                            3 -> filteredBmp = getGrayBmp(originalBmp)
                            2 -> filteredBmp = getBWBmp(originalBmp)

                        }

                        val bmpToSave = filteredBmp ?: originalBmp

                        withContext(Dispatchers.IO) {
                            // Files are named with the current millis, an underscore and the page
                            // index, for example "<millis>_2.jpg" for the third page.
                            val file = fileUtils.createFile(
                                System.currentTimeMillis().toString() + "_" + i, ".jpg"
                            )
                            // The path is added only after compress has written into the stream,
                            // so the list grows by one entry for each page written.
                            FileOutputStream(file).use { fileOutputStream ->
                                bmpToSave.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream)
                                updatedFilePathList.add(file.absolutePath)
                                fileOutputStream.flush()
                            }
                            // Recycling frees the bitmap's pixels before the next full-size
                            // decode, which keeps memory use down across large batches.
                            bmpToSave.recycle()
                        }
                        i++

                    }
                } catch (e: OutOfMemoryError) {
                    // Out-of-memory is an Error, not an Exception, so it needs its own catch. The
                    // handler logs the list size and the failing index, then ends this attempt.
                    hasOOMException = true
                    e.printStackTrace()
                    progressDialog.dismiss()
                    Toast.makeText(this@BatchFilterActivity, "Error, Try Again!", Toast.LENGTH_SHORT).show()
                    (AnalyticsTracker.Companion).logMessage(applicationContext, "OOM error while saving filtered images. Image list length: ${croppedFilePathList.size}, current image index: $i")
                    (AnalyticsTracker.Companion).recordException(applicationContext, e)
                    return@launch
                }

                if (hasOOMException) {
                    progressDialog.dismiss()
                    Toast.makeText(this@BatchFilterActivity, "Error, Try Again!", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // The file moves and all database writes run together on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    fileUtils.createDirectories()

                    // Each temp file is moved into ORIGINAL_DIRECTORY under the storage root under
                    // its own name, and its destination path is recorded in page order.
                    for (filePath in tempFilePathList) {
                        val sourceFile = File(filePath)
                        val destinationFile = File(
                            fileUtils.getRootPath() + "/" + FileStorage.ORIGINAL_DIRECTORY + "/" + sourceFile.name
                        )
                        sourceFile.renameTo(destinationFile)

                        originalFilePathList.add(destinationFile.absolutePath)
                    }

                    // For a new document lastPage is 0. New pages are numbered after it: a
                    // document with 3 pages that gains 2 gets pages 4 and 5 and a page count of 5.
                    val document = database.documentDao().getDocument(docNumber)
                    val lastPage = document?.pageCount ?: 0

                    // A stored name takes priority. Otherwise an ID-card type gives a name such as
                    // "PAN 7" and logs an analytics event, and any other type keeps "New Doc n".
                    docName = document?.name ?: when (documentType) {
                        DocumentType.AADHAAR -> {
                            (AnalyticsTracker.Companion).logIdCard(applicationContext, "photo_aadhaar")
                            "Aadhaar $docNumber"
                        }
                        DocumentType.DRIVING_LICENSE -> {
                            (AnalyticsTracker.Companion).logIdCard(applicationContext, "photo_dl")
                            "DL $docNumber"
                        }
                        DocumentType.PAN -> {
                            (AnalyticsTracker.Companion).logIdCard(applicationContext, "photo_pan")
                            "PAN $docNumber"
                        }
                        DocumentType.VOTER_ID -> {
                            (AnalyticsTracker.Companion).logIdCard(applicationContext, "photo_voter")
                            "Voter ID $docNumber"
                        }
                        DocumentType.BUSINESS_CARD -> {
                            (AnalyticsTracker.Companion).logIdCard(applicationContext, "photo_business_card")
                            "Business Card $docNumber"
                        }
                        else -> {
                            docName
                        }
                    }

                    // Editing replaces one page. The first saved path becomes the page's image,
                    // and the old image file is deleted.
                    if (comingFromEdit) {
                        val currentImage = docImage
                        if (currentImage != null) {
                            val newDocImage = DocumentImage(currentImage.id, currentImage.docNumber, updatedFilePathList.first(), currentImage.pageNumber)
                            database.documentImageDao().updateDocumentImage(newDocImage)

                            val oldImageFile = File(currentImage.imagePath)
                            oldImageFile.delete()

                            // The document keeps the last page as its thumbnail
                            if (document != null && document.pageCount == currentImage.pageNumber) {
                                // The document's thumbnail is updated only when the edited page is
                                // the last page. The page count is set to that page number, which
                                // the check above makes equal to the stored count.
                                val documentEntity =
                                    DocumentEntity(
                                        docNumber, docName, timeInMillis, thumbnailPath = updatedFilePathList.first(), pageCount = currentImage.pageNumber

                                    )

                                database.documentDao().updateDocument(documentEntity)
                            }
                        }
                    } else {
                        // The last new page becomes the thumbnail, and the page count adds the new
                        // pages to the stored count.
                        val documentEntity =
                            DocumentEntity(
                                docNumber,
                                docName,
                                timeInMillis,
                                thumbnailPath = updatedFilePathList.last(),
                                pageCount = lastPage + updatedFilePathList.size

                            )

                        database.documentDao().insertDocument(documentEntity)

                        // Each saved page gets a DocumentImage row. Its id is read back by path,
                        // and a PageEntity links that id to the moved original at the same index.
                        for ((index, file) in updatedFilePathList.withIndex()) {
                            val documentImage = DocumentImage(docNumber = docNumber, imagePath = file, pageNumber = lastPage + index + 1)

                            database.documentImageDao().insertDocumentImage(documentImage)

                            val pageId = database.documentImageDao().getIdByPath(file)
                            val pageEntity = PageEntity(docNumber = docNumber, originalPath = originalFilePathList[index], imageId = pageId)

                            database.pageDao().insertPage(pageEntity)
                        }
                    }
                }

                // The save event fires only after all database writes have finished.
                DocumentEvents.onDocumentSaved(this@BatchFilterActivity)
                progressDialog.dismiss()

                val previewDocumentIntent = Intent(this@BatchFilterActivity, PreviewDocumentActivity::class.java)
                // Clearing the task means that leaving the preview does not return to the filter
                // or camera screens.
                previewDocumentIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                previewDocumentIntent.putExtra("doc_name_key", docName)
                previewDocumentIntent.putExtra("doc_number_key", docNumber)
                previewDocumentIntent.putExtra("coming_from_filter", true)

                startActivity(previewDocumentIntent)

                finish()

            }

        }

        // Starts the hint animation, which moves the nudge view down by 10 and back. The save
        // button stops it under the same key.
        NudgeAnimator.start("nude_filter", WeakReference(nudgeLinearLayout), "translationY", 0f, 10f, 0f)
        // Ads start loading once the screen is set up.
        AdManager.load(this)
    }

    /**
     * The native filter runs on Dispatchers.Default. It may return null, and each caller then
     * falls back to the unfiltered bitmap.
     */
    private suspend fun getGrayBmp(bitmap: Bitmap): Bitmap? {
        return withContext(Dispatchers.Default) {
            imageNative.getGrayBitmap(bitmap)
        }
    }


    private suspend fun getMagicColorBmp(bitmap: Bitmap): Bitmap? {
        return withContext(Dispatchers.Default) {
            imageNative.getMagicColorBitmap(bitmap)
        }
    }


    private suspend fun getBWBmp(bitmap: Bitmap): Bitmap? {
        return withContext(Dispatchers.Default) {
            imageNative.getBWBitmap(bitmap)
        }
    }

    /**
     * A null bitmap means the filter produced nothing, so the unfiltered thumbnail is shown in its
     * slot.
     */
    private fun loadImage(imageView: ImageView, bmp: Bitmap?) {
        Glide.with(imageView).load(bmp ?: scaledBitmap).into(imageView)
    }
}
