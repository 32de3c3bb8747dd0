/*
 * Checks the signature flow on real pixels. A white 800×600 JPEG page and a picked picture of
 * black ink on light grey are written to disk, and the picked picture comes back as the picker's
 * result. The stored signature must have its light paper made transparent. The placed signature's
 * on-screen box is then mapped into page pixels through the image matrix, and after saving, the
 * rewritten page must be dark only where the ink falls.
 */
package co.quarofen.scannerapp.signature.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.quarofen.scannerapp.R;
import co.quarofen.scannerapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics make drawing, compressing and decoding produce real pixels, which every pixel
 * assertion here reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddSignatureActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addedSignatureIsListedPlacedAndStampedIntoThePage() throws Exception {
        File page = TestSupport.writeImage(new File(context.getFilesDir(), "documents/page.jpg"), Color.WHITE, 800, 600, Bitmap.CompressFormat.JPEG);
        // A picked picture: dark ink on light paper.
        Bitmap picked = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(240, 240, 240));
        // A default Paint fills with opaque black, so the ink is a 20×10 block covering the middle
        // third of the 60×30 picture in each direction.
        new Canvas(picked).drawRect(20, 10, 40, 20, new Paint());
        File pickedFile = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(pickedFile)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AddSignatureActivity activity = Robolectric.buildActivity(AddSignatureActivity.class,
                new Intent().putExtra("image_path", page.getPath())).setup().get();
        ImageView pageView = activity.findViewById(R.id.pageImageView);
        // Waiting for the drawable and a finished layout fixes the image matrix before it is used
        // below.
        TestSupport.await(() -> pageView.getDrawable() != null && !pageView.isLayoutRequested());
        activity.findViewById(R.id.addButton).performClick();
        // The add button starts a picker, and answering that request with RESULT_OK and the file's
        // Uri plays the user's choice.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pickedFile)));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestSupport.await(() -> list.getChildCount() == 1);
        // Only the first file in documents/signatures is read, so the folder should hold just the
        // signature added here. Its corner was light grey paper.
        Bitmap saved = BitmapFactory.decodeFile(new File(context.getFilesDir(), "documents/signatures").listFiles()[0].getPath());
        assertEquals(Color.TRANSPARENT, saved.getPixel(0, 0));

        list.getChildAt(0).performClick();
        ImageView sign = activity.findViewById(R.id.signImageView);
        RectF shown = new RectF(0, 0, 800, 600);
        pageView.getImageMatrix().mapRect(shown);
        // scale is page pixels per view pixel. If the page is shown 400 wide, scale is 2, and a
        // view 50 px right of the shown edge sits at page x 100.
        float scale = 800 / shown.width();
        float left = (sign.getX() - shown.left) * scale;
        float top = (sign.getY() - shown.top) * scale;
        float width = sign.getLayoutParams().width * scale;
        float height = sign.getLayoutParams().height * scale;
        // The signature is expected at a third of the page width, about 266.7 px, within 2 px.
        assertEquals(800 / 3f, width, 2);

        activity.findViewById(R.id.saveButton).performClick();
        TestSupport.await(activity::isFinishing);
        Bitmap signed = BitmapFactory.decodeFile(page.getPath());
        // The box's centre falls on the ink block, so it is dark. A point a tenth of the way in
        // lies on removed paper, and a point 5 px to the left is off the signature, so both show
        // white page. The thresholds allow for JPEG noise.
        assertTrue(Color.red(signed.getPixel((int) (left + width / 2), (int) (top + height / 2))) < 40);
        assertTrue(Color.red(signed.getPixel((int) (left + width / 10), (int) (top + height / 10))) > 215);
        assertTrue(Color.red(signed.getPixel((int) (left - 5), (int) (top + height / 2))) > 215);
        // With the analytics stub writing each parameter after a space, the trailing space means
        // the event carried at least one parameter.
        assertTrue(TestSupport.events().stream().anyMatch(e -> e.startsWith("sign_document ")));
    }
}
