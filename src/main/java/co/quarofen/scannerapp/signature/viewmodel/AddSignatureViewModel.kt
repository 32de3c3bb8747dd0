/*
 * Loads photo and signature files as bitmaps turned upright by their EXIF rotation, and stamps a
 * signature onto a photo. Each loader decodes on the IO dispatcher and passes the result through
 * rotateBitmap. saveSignedImage maps a box from display coordinates onto the full-size photo,
 * draws the scaled, rotated signature there and overwrites the photo file as JPEG.
 */
package co.quarofen.scannerapp.signature.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import co.quarofen.scannerapp.nativecode.ImageNative
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddSignatureViewModel(application: Application) : AndroidViewModel(application) {

    private val imageNative = ImageNative()

    suspend fun getResizedBitmap(path: String) : Bitmap = withContext(Dispatchers.IO) {
            val exifInterface = ExifInterface(path)
            val orientation = exifInterface.rotationDegrees
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this fills only outWidth and outHeight in options and
            // allocates no pixels.
            BitmapFactory.decodeFile(path, options)
            val reqWidth = 500
            val reqHeight = 500
            options.apply {
                inSampleSize =
                    calculateInSampleSize(this, reqWidth, reqHeight)
                inJustDecodeBounds = false
            }
            // The same options now decode pixels with the chosen inSampleSize, so a 4000x3000 file
            // becomes 1000x750.
            val bitmap = BitmapFactory.decodeFile(path, options)
            rotateBitmap(orientation, bitmap)
        }

    suspend fun getBitmap(path: String, mutable: Boolean = false) : Bitmap = withContext(Dispatchers.IO) {
        val exifInterface = ExifInterface(path)
        val orientation = exifInterface.rotationDegrees
        val options = BitmapFactory.Options().apply {
            // A mutable decode is requested when the caller will draw onto the result, as
            // saveSignedImage does with the photo.
            inMutable = mutable
        }
        val bitmap = BitmapFactory.decodeFile(path, options)
        rotateBitmap(orientation, bitmap)
    }

    /**
     * filter false means the rotated copy is sampled without smoothing.
     */
    private fun rotateBitmap(orientation: Int, bitmap: Bitmap): Bitmap {
        val matrix = Matrix().apply {
            postRotate(orientation.toFloat())
        }
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            false
        )
    }


    suspend fun saveSignedImage(
        inputPath: String,
        signaturePath: String,
        originalWidth: Int,
        originalHeight: Int,
        matrixArray: FloatArray,
        translateX: Float,
        translateY: Float,
        rotation: Float
    ) {

        // Indices 0 and 2 are read as the box's left and right, and 1 and 3 as its top and bottom,
        // each shifted by the view translation.
        val x0 = matrixArray[0] - translateX
        val x1 = matrixArray[2] - translateX
        val y0 = matrixArray[1] - translateY
        val y1 = matrixArray[3] - translateY

        val original = getBitmap(inputPath, true)
        val signature = getBitmap(signaturePath)

        // Display coordinates become bitmap pixels: with originalWidth 1000 and a 3000-pixel-wide
        // photo, x0 of 100 becomes 300.
        val scaledX0 = x0 * (original.width.toFloat() / originalWidth)
        val scaledX1 = x1 * (original.width.toFloat() / originalWidth)
        val scaledY0 = y0 * (original.height.toFloat() / originalHeight)
        val scaledY1 = y1 * (original.height.toFloat() / originalHeight)

        // A box under one pixel wide or tall gives a zero size, which createScaledBitmap rejects.
        val resizedBitmap = Bitmap.createScaledBitmap(
            signature, (scaledX1 - scaledX0).toInt(), (scaledY1 - scaledY0).toInt(), true
        )

        // Translating first puts the signature's top-left at the box corner, then rotating about
        // the box centre turns it in place.
        val matrix = Matrix().apply {
            postTranslate(scaledX0, scaledY0)
            postRotate(rotation, (scaledX1 + scaledX0) / 2, (scaledY1 + scaledY0) / 2)
        }

        withContext(Dispatchers.IO) {
            Canvas(original).apply {
                drawBitmap(resizedBitmap, matrix, null)
            }

            resizedBitmap.recycle()

            val file = File(inputPath)

            // Both bitmaps are recycled once used, so neither can be read after this call.
            FileOutputStream(file).use { fileOutputStream ->
                original.compress(Bitmap.CompressFormat.JPEG,80,fileOutputStream)
            }
            original.recycle()
        }

    }

    suspend fun getProcessedSignature(path: String) : Bitmap = withContext(Dispatchers.IO){

        val bitmap = BitmapFactory.decodeFile(path)
        // If the native call returns null, the plain decoded bitmap is returned instead.
        imageNative.getSignatureBitmap(bitmap) ?: bitmap

    }


    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1

        // Images within 500 on both sides keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        // For 4000x3000, the halves are 2000x1500: sizes 1 and 2 pass, and 4 would give 375, so 4
        // is returned.
        return inSampleSize
    }
}
