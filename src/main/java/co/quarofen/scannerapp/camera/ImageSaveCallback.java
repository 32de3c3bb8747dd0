/*
 * Connects CameraX's save callback to a CaptureListener. On success it reports the absolute path
 * of the file it was built with; on failure it reports the exception message, or fixed fallback
 * text when the message is null.
 */
package co.quarofen.scannerapp.camera;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import java.io.File;

public final class ImageSaveCallback implements ImageCapture.OnImageSavedCallback {
    @Override
    public void onImageSaved(ImageCapture.OutputFileResults output) {
        listener.onSuccess(photoFile.getAbsolutePath());
    }

    @Override
    public void onError(ImageCaptureException exc) {
        String message = exc.getMessage();
        if (message == null) message = "Error capturing image";
        listener.onError(message);
    }

final CameraController.CaptureListener listener;

final File photoFile;

    /**
     * The constructor is package-private; CameraController creates one per capture, paired with
     * that capture's target file.
     */
    ImageSaveCallback(CameraController.CaptureListener captureListener, File photoFile) {
        this.listener = captureListener;
        this.photoFile = photoFile;
    }

}
