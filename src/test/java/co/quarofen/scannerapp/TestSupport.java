/*
 * Lets tests wait on asynchronous app work by pumping the main looper, and feed the app plain
 * solid-colour pages. Results are inspected through Room and through the FirebaseAnalytics log
 * tag. Any test that opens the cached database must reset it afterwards.
 */
package co.quarofen.scannerapp;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import co.quarofen.scannerapp.db.ScannerDatabase;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's coroutines, pictures to scan, and the events logged. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds run, each idling the main looper by 10 ms of virtual time and
        // sleeping 10 ms of real time, which gives background threads about ten seconds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Checking once more after the loop makes a timeout fail the test with a message instead
        // of returning quietly.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Room refuses the main thread, which is the test's own. */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        // get blocks until the work finishes, and an exception thrown by the work arrives wrapped
        // in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    public static File writeImage(File file, int color, int width, int height, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Parent folders are made first, since FileOutputStream does not create them.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    public static File writeJpeg(File file, int red, int green, int blue) throws IOException {
        // Every JPEG page is 40 wide and 30 high, which pixel positions in the tests such as (20,
        // 15) rely on.
        return writeImage(file, Color.rgb(red, green, blue), 40, 30, Bitmap.CompressFormat.JPEG);
    }

    /** The Firebase Analytics stand-in's events, name first. */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        return events;
    }

    /** The database is a process singleton: each test starts with its own. */
    public static void resetDatabase() throws ReflectiveOperationException {
        // instance is private, so it is closed and cleared through reflection, and a later
        // getInstance finds it null.
        Field instance = ScannerDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ScannerDatabase database = (ScannerDatabase) instance.get(null);
        if (database != null) database.close();
        instance.set(null, null);
    }
}
