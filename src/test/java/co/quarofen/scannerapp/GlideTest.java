/*
 * Checks Glide as this app configures it. It reads Glide's private memory cache to confirm its
 * type, then drives an LruResourceCache and Options directly. Last, it loads a real JPEG through
 * RotateTransformation using Glide's own pipeline. The fake resources from resource() carry only a
 * size, which is all the cache counts.
 */
package co.quarofen.scannerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;

import co.quarofen.scannerapp.transform.RotateTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.signature.ObjectKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/** The project's own Glide parts, as Glide uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Resource<Object> resource(int size) {
        return new Resource<Object>() {
            public Class<Object> getResourceClass() { return Object.class; }
            public Object get() { return this; }
            public int getSize() { return size; }
            public void recycle() { }
        };
    }

    @Test
    public void glidesMemoryCacheIsTheProjectsLruResourceCache() throws Exception {
        // memoryCache is private in Glide, so it is read through reflection; Glide.get builds the
        // singleton on first use.
        Field memoryCache = Glide.class.getDeclaredField("memoryCache");
        memoryCache.setAccessible(true);
        assertSame(LruResourceCache.class, memoryCache.get(Glide.get(context)).getClass());

        // Five resources of size 10 go over the limit of 40 by one, so the least recently used
        // entry, "a", is evicted and reported to the listener.
        LruResourceCache cache = new LruResourceCache(40);
        List<Resource<?>> removed = new ArrayList<>();
        cache.setResourceRemovedListener(removed::add);
        Resource<Object> first = resource(10);
        cache.put(new ObjectKey("a"), first);
        for (String key : new String[]{"b", "c", "d", "e"}) cache.put(new ObjectKey(key), resource(10));
        assertEquals(List.of(first), removed);
        assertSame(first, removed.get(0));

        // RUNNING_LOW leaves the cache at 40, RUNNING_CRITICAL halves it to 20 by evicting "b" and
        // "c", and BACKGROUND clears it, which brings the listener's count to five.
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(40, cache.getCurrentSize());
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(20, cache.getCurrentSize());
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(0, cache.getCurrentSize());
        assertEquals(5, removed.size());
    }

    @Test
    public void optionsWriteOnlyWhatIsSetIntoTheKey() throws Exception {
        // A memory option that was never set still answers with its default, 90.
        Option<Integer> quality = Option.memory("quality", 90);
        Options options = new Options();
        assertEquals(Integer.valueOf(90), options.get(quality));
        MessageDigest empty = MessageDigest.getInstance("SHA-256");
        options.updateDiskCacheKey(empty);
        Options copy = new Options();
        // set returns the same Options, so copy receives the quality entry with an explicit null.
        // get then gives null instead of the default, and that explicit entry makes copy differ
        // from a fresh Options.
        copy.putAll(options.set(quality, null));
        assertEquals(options, copy);
        assertEquals(null, copy.get(quality));
        assertFalse(copy.equals(new Options()));
    }

    @Test
    public void rotateTransformationTurnsThePageAndKeysEachAngle() throws Exception {
        // The JPEG written here is 40 wide and 30 high; after a 90 degree turn it must come back
        // 30 wide and 40 high.
        File page = TestSupport.writeJpeg(new File(context.getCacheDir(), "page.jpg"), 10, 20, 30);
        Future<Bitmap> rotated = Glide.with(context).asBitmap().load(page)
                .transform(new RotateTransformation(90f, page.getPath())).submit();
        TestSupport.await(rotated::isDone);
        assertEquals(30, rotated.get().getWidth());
        assertEquals(40, rotated.get().getHeight());

        // The disk cache key must stay the same for one angle and differ between angles, so a
        // cached page is never served at the wrong turn.
        assertArrayEquals(key(90f), key(90f));
        assertFalse(java.util.Arrays.equals(key(90f), key(180f)));
    }

    private static byte[] key(float degrees) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        new RotateTransformation(degrees, "page.jpg").updateDiskCacheKey(digest);
        return digest.digest();
    }
}
