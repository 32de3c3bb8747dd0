/*
 * Drives CameraX to show a 4:3 preview in a PreviewView and save JPEG photos into files created by
 * FileStorage. startCamera must come first: it gets the camera provider asynchronously, then on
 * the main thread builds the preview and capture use cases, binds them to the lifecycle owner, and
 * sets camera, imageCapture and torchState. captureImage, setFlashMode and focusAt all act on
 * those fields. setFlashMode returns false until a binding has succeeded. Binding errors go to the
 * ErrorListener, and each capture reports its result to a CaptureListener through
 * ImageSaveCallback.
 */
package co.quarofen.scannerapp.camera;

import android.content.Context;
import android.util.Log;
import android.view.Display;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import co.quarofen.scannerapp.utils.AdManager;
import co.quarofen.scannerapp.utils.FileStorage;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

public final class CameraController {

    /**
     * Receives the exception message when use-case binding fails; Throwable.getMessage can be
     * null, so implementations must accept null.
     */
    public interface ErrorListener {

        void onError(String msg);
    }

    /**
     * Gets one result per capture: either the absolute path of the saved JPEG or an error message.
     */
    public interface CaptureListener {

        void onSuccess(String path);

        void onError(String msg);
    }

    private final FileStorage fileStorage;

    private Preview preview;

    private ImageCapture imageCapture;

    private ProcessCameraProvider cameraProvider;

    private CameraSelector cameraSelector;

    private final PreviewView viewFinder;

    private final LifecycleOwner lifecycleOwner;

    private final Context context;

    private final ErrorListener errorListener;

    private Camera camera;

    /**
     * True while a focus-and-metering request is running; focusAt ignores further taps until the
     * listener on the main executor resets it.
     */
    private boolean focusing;

    /**
     * Despite its name, this holds whether the bound camera has a flash unit, not whether the
     * torch is lit; it stays false until a binding succeeds.
     */
    private MutableLiveData<Boolean> torchState;

    public CameraController(Context context, LifecycleOwner lifecycleOwner,
                            PreviewView viewFinder, ErrorListener errorListener) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.viewFinder = viewFinder;
        this.errorListener = errorListener;
        this.fileStorage = new FileStorage(this.context);
        this.torchState = new MutableLiveData<>(false);
    }

    public final void startCamera(int lensFacing) {
        AdManager.INSTANCE.initialize(this.context);
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this.context);
        // The listener runs on the main executor, so all these fields are written on the same
        // thread as the capture and focus callbacks.
        future.addListener(new Runnable() {
            @Override
            public final void run() {
                try {
                    CameraController.this.cameraProvider = future.get();
                    Preview.Builder previewBuilder = new Preview.Builder();

                    // The view must be attached to a window by now, because View.getDisplay
                    // returns null when it is not.
                    Display display = CameraController.this.viewFinder.getDisplay();
                    previewBuilder.setTargetRotation(display.getRotation());
                    // Preview and capture both use 4:3, so the framed preview has the same shape
                    // as the saved photo.
                    previewBuilder.setTargetAspectRatio(AspectRatio.RATIO_4_3);

                    CameraController.this.preview = previewBuilder.build();
                    CameraController.this.viewFinder.setImplementationMode(
                            PreviewView.ImplementationMode.COMPATIBLE);
                    CameraController.this.preview.setSurfaceProvider(CameraController.this.viewFinder.getSurfaceProvider());
                    ImageCapture.Builder imageBuilder = new ImageCapture.Builder();

                    // This mode favours shutter speed over image quality.
                    imageBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
                    imageBuilder.setTargetAspectRatio(AspectRatio.RATIO_4_3);

                    CameraController.this.imageCapture = imageBuilder.build();
                    CameraSelector.Builder selectorBuilder = new CameraSelector.Builder();

                    CameraController.this.cameraSelector = selectorBuilder.requireLensFacing(lensFacing).build();
                    try {
                        // This clears any use cases bound by an earlier call, so a repeat call,
                        // for example with the other lens, replaces the old binding.
                        CameraController.this.cameraProvider.unbindAll();

                        CameraController.this.camera =
                                CameraController.this.cameraProvider.bindToLifecycle(
                                        CameraController.this.lifecycleOwner,
                                        CameraController.this.cameraSelector,
                                        CameraController.this.preview,
                                        CameraController.this.imageCapture);

                        // This is published only after bindToLifecycle returns, so observers learn
                        // about flash support only for a camera that is actually bound.
                        CameraController.this.torchState.setValue(
                                CameraController.this.camera.getCameraInfo().hasFlashUnit());
                    } catch (Exception exception) {
                        // unbindAll has run, so the camera of an earlier call is no longer bound.
                        CameraController.this.camera = null;
                        Log.e("CameraXSource", "Use case binding failed", exception);
                        ErrorListener errorListener = CameraController.this.errorListener;
                        if (errorListener != null)
                            errorListener.onError(exception.getMessage());
                    }
                } catch (Throwable throwable) {
                    // Failures outside the inner try, such as from future.get() or a null display,
                    // are rethrown on the main thread and never reach errorListener.
                    throw sneakyThrow(throwable);
                }
            }

            // Rethrows the checked exceptions of future.get() unchanged
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // T is erased, so this cast checks nothing and lets a checked exception leave
                // run() without being declared.
                throw (T) thrown;
            }
        }, ContextCompat.getMainExecutor(this.context));
    }

    public final LiveData<Boolean> getTorchState() {
        return this.torchState;
    }

    /**
     * This needs a finished startCamera, because imageCapture is assigned only there; the photo
     * goes to fileName plus ".jpg", and the result arrives on the main executor.
     */
    public final void captureImage(String fileName, CaptureListener captureListener) {
        File file = this.fileStorage.createFile(fileName, ".jpg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // The callback keeps the file because it reports success with that file's own path.
        ImageSaveCallback imageSaveCallback = new ImageSaveCallback(captureListener, file);
        this.imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this.context), imageSaveCallback);
    }

    // Modes 1 to 3 choose the capture flash mode with the torch off, 4 turns the torch on
    public final boolean setFlashMode(int mode) {
        // Both fields are null before binding, and camera is reset to null after a failed bind, so
        // the method returns false in those cases.
        if (this.imageCapture != null && this.camera != null) {
            switch (mode) {
                case 1: {
                    // Modes 1 to 3 switch the torch off first, so a torch turned on by mode 4 does
                    // not stay lit under a capture flash mode.
                    this.camera.getCameraControl().enableTorch(false);
                    this.imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                    break;
                }
                case 2: {
                    this.camera.getCameraControl().enableTorch(false);
                    this.imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
                    break;
                }
                case 3: {
                    this.camera.getCameraControl().enableTorch(false);
                    this.imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                    break;
                }
                // Mode 4 leaves the capture flash mode as it was; any other number matches no
                // case, changes nothing and still returns true.
                case 4: {
                    this.camera.getCameraControl().enableTorch(true);
                    break;
                }
            }
            return true;
        }
        return false;
    }

    public final void focusAt(float x, float y) {
        if (this.focusing) {
            return;
        }
        try {
            // The factory maps view pixels to sensor coordinates; for example, a tap at
            // (getWidth()/2, getHeight()/2) meters the centre of the preview.
            DisplayOrientedMeteringPointFactory factory =
                    new DisplayOrientedMeteringPointFactory(this.viewFinder.getDisplay(), this.camera.getCameraInfo(), this.viewFinder.getWidth(), this.viewFinder.getHeight());

            MeteringPoint meteringPoint = factory.createPoint(x, y);
            FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint).build();
            ListenableFuture<FocusMeteringResult> listenableFuture = this.camera.getCameraControl().startFocusAndMetering(action);
            // The flag is set only after startFocusAndMetering returns, so an exception thrown
            // before that point leaves it false.
            this.focusing = true;
            // Allows the next focus request once metering has finished
            listenableFuture.addListener(new Runnable() {
                @Override
                public final void run() {
                    CameraController.this.focusing = false;
                }
            }, ContextCompat.getMainExecutor(this.context));
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            this.focusing = false;
        }
    }
}
