/*
 * Drives BatchFilterActivity from the intent the camera or the preview's edit sends, and checks
 * the saved result in Room, on disk and in the analytics log. start and save are shared with
 * PreviewDocumentActivityTest. Every run fixes the document number at 7 through doc_shared_pref.
 * The database singleton is closed after each test, so saved rows do not carry over between tests.
 */
package co.quarofen.scannerapp.filter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import co.quarofen.scannerapp.R;
import co.quarofen.scannerapp.TestSupport;
import co.quarofen.scannerapp.camera.view.CameraActivity;
import co.quarofen.scannerapp.db.DocumentEntity;
import co.quarofen.scannerapp.db.DocumentImage;
import co.quarofen.scannerapp.db.ScannerDatabase;
import co.quarofen.scannerapp.imagefilter.viewmodel.FilterViewModel;
import co.quarofen.scannerapp.preview.view.PreviewDocumentActivity;
import co.quarofen.scannerapp.utils.DocumentType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchFilterActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fetched when the test object is built; resetDatabase after each test makes the next test's
     * fetch open a fresh database.
     */
    private final ScannerDatabase database = ScannerDatabase.Companion.getInstance(context);

    @After
    public void closeDatabase() throws ReflectiveOperationException {
        TestSupport.resetDatabase();
    }

    /** Starts the batch filter for document 7 on the given pages, from the camera. */
    public static BatchFilterActivity start(Context context, DocumentType type, File... pages) {
        // The number must be in preferences before the activity is created; without it the
        // activity backs out, as withoutDocumentNumberBacksOutToTheCamera shows.
        context.getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE).edit().putString("doc_number_key", "7").commit();
        ArrayList<String> paths = new ArrayList<>();
        for (File page : pages) paths.add(page.getAbsolutePath());
        Intent intent = new Intent(context, BatchFilterActivity.class).putStringArrayListExtra("temp_file_path_list", paths);
        // A null type leaves document_type off, which gives the New Doc naming.
        if (type != null) intent.putExtra("document_type", type);
        return Robolectric.buildActivity(BatchFilterActivity.class, intent).setup().get();
    }

    /** Saves and returns the preview's intent. */
    public static Intent save(BatchFilterActivity activity) throws InterruptedException {
        activity.findViewById(R.id.saveButton).performClick();
        // Saving runs in the background; once isFinishing holds, the save has ended and the
        // preview has been started.
        TestSupport.await(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    private File page(String name, int red, int green, int blue) throws Exception {
        return TestSupport.writeJpeg(new File(context.getCacheDir(), name), red, green, blue);
    }

    @Test
    public void savesNewDocumentWithEachPagesFilter() throws Exception {
        File first = page("a.jpg", 200, 60, 40);
        File second = page("b.jpg", 30, 90, 220);
        BatchFilterActivity activity = start(context, null, first, second);
        Map<Integer, Integer> filterMap = new ViewModelProvider(activity).get(FilterViewModel.class).getFilterMap();
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // Tag "f0" is the one ViewPager2's FragmentStateAdapter gives item 0, so waiting for it
        // means the first page is shown.
        TestSupport.await(() -> "1/2".contentEquals(((TextView) activity.findViewById(R.id.countTextView)).getText())
                && activity.getSupportFragmentManager().findFragmentByTag("f0") != null);

        // Gray is stored as filter 3 for page 0, and black and white as filter 2 for page 1, keyed
        // by page position in FilterViewModel's map.
        activity.findViewById(R.id.grayLinearLayout).performClick();
        TestSupport.await(() -> Integer.valueOf(3).equals(filterMap.get(0)));
        pager.setCurrentItem(1, false);
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("f1") != null);
        activity.findViewById(R.id.bwLinearLayout).performClick();
        TestSupport.await(() -> Integer.valueOf(2).equals(filterMap.get(1)));
        // Only the current page's filter is highlighted, so after the move to page 1 gray is no
        // longer active.
        assertTrue(activity.findViewById(R.id.bwLinearLayout).isActivated());
        assertFalse(activity.findViewById(R.id.grayLinearLayout).isActivated());

        Intent preview = save(activity);
        assertEquals(PreviewDocumentActivity.class.getName(), preview.getComponent().getClassName());
        // With no type, a new document is named New Doc followed by its number.
        assertEquals("New Doc 7", preview.getStringExtra("doc_name_key"));
        assertEquals("7", preview.getStringExtra("doc_number_key"));

        List<DocumentImage> images = TestSupport.inBackground(() -> database.documentImageDao().getDocumentImages("7"));
        assertEquals(2, images.size());
        // Pages are numbered from 1 in the order given, and the document's thumbnail is the last
        // page saved.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(images.get(0).getPageNumber(), images.get(1).getPageNumber()));
        DocumentEntity document = TestSupport.inBackground(() -> database.documentDao().getDocument("7"));
        assertEquals(2, document.getPageCount());
        assertEquals(images.get(1).getImagePath(), document.getThumbnailPath());

        // The first page's colour (200, 60, 40) turns gray near 101. That is within 8 of the 99
        // that ImageNativeTest expects for the same colour, leaving room for JPEG shifts.
        int gray = BitmapFactory.decodeFile(images.get(0).getImagePath()).getPixel(20, 15);
        assertTrue(Math.abs(Color.red(gray) - Color.blue(gray)) < 8 && Math.abs(Color.red(gray) - 101) < 8);
        int bw = BitmapFactory.decodeFile(images.get(1).getImagePath()).getPixel(20, 15);
        // The blue page (30, 90, 220) falls to near black under the black and white filter.
        assertTrue(Color.red(bw) < 10 && Color.blue(bw) < 10);

        // The temporary camera file is removed after saving. The untouched original is kept in the
        // original folder and checked at (0, 0) against the source colour.
        assertFalse(first.exists());
        File original = new File(TestSupport.inBackground(() -> database.pageDao().getOriginalPath(images.get(0).getId())));
        assertEquals("original", original.getParentFile().getName());
        assertEquals(Color.rgb(200, 60, 40), BitmapFactory.decodeFile(original.getPath()).getPixel(0, 0), 0x0A0A0A);
        // A new document's first scan logs custom_first_doc_scan.
        assertTrue(TestSupport.events().stream().anyMatch(e -> e.startsWith("custom_first_doc_scan ")));
    }

    @Test
    public void addsPagesAfterAnExistingDocumentsLast() throws Exception {
        TestSupport.inBackground(() -> {
            // Document 7 already has three pages under the name Receipts. The new page therefore
            // becomes page 4, the count becomes 4, and the name is kept even though a PAN type is
            // passed. photo_pan is logged only for a new PAN document.
            database.documentDao().insertDocument(new DocumentEntity("7", "Receipts", 1L, "old.jpg", 3));
            return null;
        });
        Intent preview = save(start(context, DocumentType.PAN, page("c.jpg", 10, 10, 10)));
        assertEquals("Receipts", preview.getStringExtra("doc_name_key"));
        DocumentImage added = TestSupport.inBackground(() -> database.documentImageDao().getDocumentImages("7")).get(0);
        assertEquals(4, added.getPageNumber());
        assertEquals(4, TestSupport.inBackground(() -> database.documentDao().getDocument("7")).getPageCount());
        assertFalse(TestSupport.events().stream().anyMatch(e -> e.startsWith("photo_pan ")));
    }

    @Test
    public void namesNewIdCardDocumentsAfterTheirType() throws Exception {
        Intent preview = save(start(context, DocumentType.PAN, page("d.jpg", 10, 10, 10)));
        // A new document of type PAN is named PAN followed by its number, both in the preview
        // intent and in the database, and it logs photo_pan.
        assertEquals("PAN 7", preview.getStringExtra("doc_name_key"));
        assertEquals("PAN 7", TestSupport.inBackground(() -> database.documentDao().getDocument("7")).getName());
        assertTrue(TestSupport.events().stream().anyMatch(e -> e.startsWith("photo_pan ")));
    }

    @Test
    public void savingAgainAfterRunningOutOfMemoryKeepsEachPageOnce() throws Exception {
        BatchFilterActivity activity = start(context, null, page("e.jpg", 10, 10, 10), page("f.jpg", 20, 20, 20));
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("f0") != null);
        // The first save runs out of memory on the second page, after the first one is written.
        AtomicBoolean outOfMemory = new AtomicBoolean(true);
        Field filterMap = FilterViewModel.class.getDeclaredField("filterMap");
        filterMap.setAccessible(true);
        // filterMap is private in FilterViewModel, so reflection swaps in a map that throws
        // OutOfMemoryError the first time page 1's filter is read, and behaves normally after
        // that.
        filterMap.set(new ViewModelProvider(activity).get(FilterViewModel.class), new HashMap<Integer, Integer>() {
            @Override
            public Integer get(Object key) {
                if (Integer.valueOf(1).equals(key) && outOfMemory.getAndSet(false)) throw new OutOfMemoryError();
                return super.get(key);
            }
        });
        activity.findViewById(R.id.saveButton).performClick();
        // The failed save shows this toast; the second save below then succeeds.
        TestSupport.await(() -> "Error, Try Again!".equals(ShadowToast.getTextOfLatestToast()));

        save(activity);
        // Page 0 was already written during the failed attempt, but it must not be stored twice:
        // both the image rows and the page count stay at two.
        assertEquals(2, TestSupport.inBackground(() -> database.documentImageDao().getDocumentImages("7")).size());
        assertEquals(2, TestSupport.inBackground(() -> database.documentDao().getDocument("7")).getPageCount());
    }

    @Test
    public void withoutDocumentNumberBacksOutToTheCamera() {
        Intent intent = new Intent(context, BatchFilterActivity.class).putStringArrayListExtra("temp_file_path_list", new ArrayList<>());
        // Fresh preferences hold no document number, and create() alone is enough for the activity
        // to toast, return to the camera and finish.
        BatchFilterActivity activity = Robolectric.buildActivity(BatchFilterActivity.class, intent).create().get();
        assertEquals("Error, please try again!", ShadowToast.getTextOfLatestToast());
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
