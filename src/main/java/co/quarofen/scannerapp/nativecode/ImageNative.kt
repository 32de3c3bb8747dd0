package co.quarofen.scannerapp.nativecode

import android.graphics.Bitmap
import android.graphics.Color

/**
 * The page filters, done pixel by pixel in Kotlin as no native library ships with the app. Each returns
 * a new bitmap and leaves its input as it was.
 */
class ImageNative {

    fun getGrayBitmap(bitmap: Bitmap): Bitmap? = mapPixels(bitmap) { red, green, blue ->
        val gray = luminance(red, green, blue)
        Color.rgb(gray, gray, gray)
    }

    fun getBWBitmap(bitmap: Bitmap): Bitmap? = mapPixels(bitmap) { red, green, blue ->
        if (luminance(red, green, blue) < 128) Color.BLACK else Color.WHITE
    }

    /** Brightens and raises the contrast of each channel, so paper turns white and ink stands out. */
    fun getMagicColorBitmap(bitmap: Bitmap): Bitmap? = mapPixels(bitmap) { red, green, blue ->
        Color.rgb(enhance(red), enhance(green), enhance(blue))
    }

    /** A light background turns transparent, so only the ink of the signature stays. */
    fun getSignatureBitmap(bitmap: Bitmap): Bitmap? = mapPixels(bitmap) { red, green, blue ->
        if (luminance(red, green, blue) > 160) Color.TRANSPARENT else Color.rgb(red, green, blue)
    }

    private fun luminance(red: Int, green: Int, blue: Int) = (red * 299 + green * 587 + blue * 114) / 1000

    private fun enhance(channel: Int) = ((channel - 128) * 1.5f + 148).toInt().coerceIn(0, 255)

    private inline fun mapPixels(bitmap: Bitmap, transform: (Int, Int, Int) -> Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            pixels[i] = transform(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
