/*
 * Rotates each bitmap Glide loads by one fixed angle, and feeds that angle into the disk cache
 * key.
 */
package co.quarofen.scannerapp.transform

import android.graphics.Bitmap
import android.graphics.Matrix
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * An [com.bumptech.glide.load.Transformation] subclass to rotate the bitmap by the given degrees
 */
class RotateTransformation(private val rotationDegrees: Float, filePath: String) : BitmapTransformation() {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Float-to-string concatenation gives, for example, "rotate90.0" for 90f, so each angle is
        // cached separately.
        val cacheKey = "rotate" + rotationDegrees
        messageDigest.update(cacheKey.toByteArray(Charset.forName("UTF-8")))
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // At zero degrees the input bitmap itself is returned, with no copy made.
        if (rotationDegrees == 0f) return toTransform

        val matrix = Matrix()
        matrix.postRotate(rotationDegrees)
        // At 90 degrees a 400x300 bitmap becomes 300x400, and outWidth and outHeight are not used.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.width, toTransform.height, matrix, true)
    }

}
