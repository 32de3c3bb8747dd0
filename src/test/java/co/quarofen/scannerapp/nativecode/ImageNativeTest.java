/*
 * Applies each ImageNative filter to a two-pixel bitmap, one ink pixel and one paper pixel, and
 * compares the exact colours that come back.
 */
package co.quarofen.scannerapp.nativecode;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageNativeTest {
    private final ImageNative imageNative = new ImageNative();
    /** A red-brown ink pixel and a paper pixel. */
    private final Bitmap page = Bitmap.createBitmap(new int[]{Color.rgb(200, 60, 40), Color.rgb(250, 250, 250)}, 2, 1, Bitmap.Config.ARGB_8888);

    private static int[] pixels(Bitmap bitmap) {
        return new int[]{bitmap.getPixel(0, 0), bitmap.getPixel(1, 0)};
    }

    @Test
    public void grayTakesEachPixelsLuminance() {
        // Ink (200, 60, 40) becomes gray 99, and paper stays at 250.
        assertArrayEquals(new int[]{Color.rgb(99, 99, 99), Color.rgb(250, 250, 250)}, pixels(imageNative.getGrayBitmap(page)));
    }

    @Test
    public void blackAndWhiteSplitsAtMidGray() {
        // Ink at gray 99 goes to black, and paper at 250 goes to white.
        assertArrayEquals(new int[]{Color.BLACK, Color.WHITE}, pixels(imageNative.getBWBitmap(page)));
    }

    @Test
    public void magicColorRaisesContrastAndBrightness() {
        // Red clips at 255 while green and blue drop to 46 and 16; the paper pixel saturates to
        // white.
        assertArrayEquals(new int[]{Color.rgb(255, 46, 16), Color.WHITE}, pixels(imageNative.getMagicColorBitmap(page)));
    }

    @Test
    public void signatureKeepsInkAndClearsPaper() {
        assertArrayEquals(new int[]{Color.rgb(200, 60, 40), Color.TRANSPARENT}, pixels(imageNative.getSignatureBitmap(page)));
        // The source bitmap keeps its pixels, so the signature filter writes to a separate bitmap.
        assertArrayEquals(new int[]{Color.rgb(200, 60, 40), Color.rgb(250, 250, 250)}, pixels(page));
    }
}
