/*
 * Opens PreviewDocumentActivity on a two-page document saved through BatchFilterActivityTest's
 * helpers. It checks that editing a page sends it back through BatchFilterActivity and updates the
 * same row. It also checks that sharing offers every page as a content URI another app can open.
 * The database singleton is reset after each test.
 */
package co.quarofen.scannerapp.preview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;

import co.quarofen.scannerapp.R;
import co.quarofen.scannerapp.TestSupport;
import co.quarofen.scannerapp.db.DocumentImage;
import co.quarofen.scannerapp.db.ScannerDatabase;
import co.quarofen.scannerapp.filter.view.BatchFilterActivity;
import co.quarofen.scannerapp.filter.view.BatchFilterActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewDocumentActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ScannerDatabase database = ScannerDatabase.Companion.getInstance(context);

    @After
    public void closeDatabase() throws ReflectiveOperationException {
        TestSupport.resetDatabase();
    }

    /** A saved two-page document 7, open in the preview. */
    private PreviewDocumentActivity preview() throws Exception {
        // The two pages get different colours, so later pixel checks can tell them apart.
        File first = TestSupport.writeJpeg(new File(context.getCacheDir(), "a.jpg"), 200, 60, 40);
        File second = TestSupport.writeJpeg(new File(context.getCacheDir(), "b.jpg"), 30, 90, 220);
        Intent intent = BatchFilterActivityTest.save(BatchFilterActivityTest.start(context, null, first, second));
        PreviewDocumentActivity activity = Robolectric.buildActivity(PreviewDocumentActivity.class, intent).setup().get();
        ViewGroup pages = activity.findViewById(R.id.pagesLinearLayout);
        // Page views are added after an asynchronous load, so the preview is ready only when both
        // are present.
        TestSupport.await(() -> pages.getChildCount() == 2);
        return activity;
    }

    private List<DocumentImage> images() throws Exception {
        return TestSupport.inBackground(() -> database.documentImageDao().getDocumentImages("7"));
    }

    @Test
    public void editOfTheLastPageReplacesItsFileAndTheThumbnail() throws Exception {
        PreviewDocumentActivity activity = preview();
        DocumentImage last = images().get(1);
        // With the stored number removed, the edit cannot rely on preferences; without a number,
        // the filter screen backs out to the camera.
        context.getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE).edit().remove("doc_number_key").commit();
        ((ViewGroup) activity.findViewById(R.id.pagesLinearLayout)).getChildAt(1).findViewById(R.id.editButton).performClick();
        // The edit intent is started after background work, so the test waits for it before taking
        // it.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("coming_from_edit", false));

        BatchFilterActivity filter = Robolectric.buildActivity(BatchFilterActivity.class, edit).setup().get();
        filter.findViewById(R.id.saveButton).performClick();
        TestSupport.await(filter::isFinishing);

        DocumentImage edited = images().get(1);
        // Editing keeps the row's id and page number, but writes a new file and deletes the old
        // one.
        assertEquals(last.getId(), edited.getId());
        assertEquals(2, edited.getPageNumber());
        assertNotEquals(last.getImagePath(), edited.getImagePath());
        assertFalse(new File(last.getImagePath()).exists());
        // The edit starts again from the original page.
        int pixel = BitmapFactory.decodeFile(edited.getImagePath()).getPixel(20, 15);
        // Blue within 8 of 220 matches the second page's source colour, (30, 90, 220).
        assertEquals(220, android.graphics.Color.blue(pixel), 8);
        // Because the edited page is the last one, the document's thumbnail follows its new path.
        assertEquals(edited.getImagePath(), TestSupport.inBackground(() -> database.documentDao().getDocument("7")).getThumbnailPath());
    }

    @Test
    public void shareSendsEachPageAsReadableContentUri() throws Exception {
        PreviewDocumentActivity activity = preview();
        activity.findViewById(R.id.shareButton).performClick();
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND_MULTIPLE intent itself.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            // Every URI must come from the app's provider authority and must open through the
            // ContentResolver to a decodable image, the same access a receiving app gets.
            assertEquals("co.quarofen.scannerapp.provider", uri.getAuthority());
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                assertNotNull(BitmapFactory.decodeStream(in));
            }
        }
        // Sharing logs share_images.
        assertTrue(TestSupport.events().stream().anyMatch(e -> e.startsWith("share_images ")));
    }
}
