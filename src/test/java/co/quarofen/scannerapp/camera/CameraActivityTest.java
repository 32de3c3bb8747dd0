/*
 * Runs CameraActivity against a Robolectric camera registered before each test, waits for CameraX
 * to bind it, then presses flash, focus and capture. No frame ever arrives, so the capture result
 * is fed straight into an ImageSaveCallback to check the error toast and the hand-off to
 * BatchFilterActivity. CameraX is shut down after each test, so the next test binds from scratch.
 */
package co.quarofen.scannerapp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import androidx.camera.lifecycle.ProcessCameraProvider;

import co.quarofen.scannerapp.R;
import co.quarofen.scannerapp.TestSupport;
import co.quarofen.scannerapp.camera.view.CameraActivity;
import co.quarofen.scannerapp.filter.view.BatchFilterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void addBackCameraWithFlash() {
        // These characteristics give the shadow camera what CameraX asks of a back camera with
        // flash: facing, flash, sensor orientation, hardware level, active area and output sizes.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 960));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1280, 960)).addOutputSize(0x22, new Size(1280, 960))
                .addOutputSize(0x21, new Size(320, 240)).addOutputSize(0x22, new Size(320, 240)).build());
        // Id "0" registers the camera with the system CameraManager, and the granted permission
        // lets the activity open it without a prompt.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void shutDownCameraX() throws Exception {
        // ProcessCameraProvider is a process-wide singleton; shutting it down and waiting keeps
        // one test's camera state from reaching the next.
        ProcessCameraProvider.getInstance(context).get().shutdownAsync().get();
    }

    @Test
    public void bindsTheBackCameraAndCyclesFlashModes() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View flash = activity.findViewById(R.id.flashButton);
        // Binding is asynchronous, so the test waits for the flash button to appear before
        // pressing it; one press moves the button to "Flash on".
        TestSupport.await(() -> flash.getVisibility() == View.VISIBLE);
        flash.performClick();
        assertEquals("Flash on", ((TextView) flash).getText().toString());
        // A single ACTION_UP at (100, 100) on the viewfinder acts as a tap there.
        activity.findViewById(R.id.viewFinder).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        activity.findViewById(R.id.captureButton).performClick();

        // The shadow camera delivers no frame, so the capture's callback is driven as CameraX would.
        ImageSaveCallback callback = new ImageSaveCallback(activity, new File(context.getFilesDir(), "documents/1.jpg"));
        // onError must show the exception's message unchanged as a toast.
        callback.onError(new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Capture failed", null));
        assertEquals("Capture failed", ShadowToast.getTextOfLatestToast());
        // With null output results, the callback still uses the file it was built with. It passes
        // that file as the only path in temp_file_path_list and finishes the camera screen.
        callback.onImageSaved(null);
        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatchFilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(List.of(new File(context.getFilesDir(), "documents/1.jpg").getPath()), filter.getStringArrayListExtra("temp_file_path_list"));
        assertTrue(activity.isFinishing());
    }
}
