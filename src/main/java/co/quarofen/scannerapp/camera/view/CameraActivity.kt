/*
 * Asks for the camera permission and, once it is granted, starts the back camera through
 * CameraController. Each captured page goes to BatchFilterActivity as a one-item path list, and
 * then this screen closes. The activity passes itself to the controller as the CaptureListener for
 * captures, and messages from the controller are shown as toasts. Flash modes cycle on the button,
 * and taps on the preview ask the controller to focus at the touched point.
 */
package co.quarofen.scannerapp.camera.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.quarofen.scannerapp.R
import co.quarofen.scannerapp.camera.CameraController
import co.quarofen.scannerapp.filter.view.BatchFilterActivity
import co.quarofen.scannerapp.language.LanguageUtils

/**
 * Takes a page with the back camera and hands it to the batch filter.
 */
class CameraActivity : AppCompatActivity(), CameraController.CaptureListener {

    /**
     * Set in onCreate before any listener or the camera start can use it.
     */
    private lateinit var cameraController: CameraController
    private lateinit var viewFinder: PreviewView
    /**
     * Starts at 1, so the button first shows the first entry of flash_modes.
     */
    private var flashMode = 1

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtils.setLocale(newBase, LanguageUtils.getLanguage(newBase)))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        viewFinder = findViewById(R.id.viewFinder)
        val flashButton = findViewById<Button>(R.id.flashButton)
        val flashModes = resources.getStringArray(R.array.flash_modes)

        // The trailing lambda takes a message from the controller and shows it as a toast.
        cameraController = CameraController(this, this, viewFinder) { showToast(it) }
        // The torch state tells whether the bound camera has a flash at all.
        cameraController.torchState.observe(this) { hasFlash ->
            flashButton.visibility = if (hasFlash) View.VISIBLE else View.GONE
        }
        // The label index is the mode minus one, because modes start at 1 and the array starts at
        // 0.
        flashButton.text = flashModes[flashMode - 1]
        // Modes 1 off, 2 on, 3 auto, 4 torch, in turn.
        flashButton.setOnClickListener {
            // From 4, 4 % 4 + 1 = 1, so torch wraps back to off; from 2 the next mode is 3.
            val nextMode = flashMode % 4 + 1
            // The mode and the label change only when the controller reports the mode was set;
            // otherwise the button stays as it was.
            if (cameraController.setFlashMode(nextMode)) {
                flashMode = nextMode
                flashButton.text = flashModes[flashMode - 1]
            }
        }
        // Returning true takes every touch, and focus is asked for only when the finger lifts, at
        // the view coordinates where it lifted.
        viewFinder.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) cameraController.focusAt(event.x, event.y)
            true
        }
        findViewById<View>(R.id.captureButton).setOnClickListener {
            // A millisecond timestamp goes to the controller, and this activity gets onSuccess or
            // onError back.
            cameraController.captureImage(System.currentTimeMillis().toString(), this)
        }

        // With the permission already held the camera starts now; otherwise the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull covers the empty result array Android gives when the request is cancelled,
        // and a cancel or a denial closes the screen.
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            finish()
        }
    }

    /** The captured page goes to the batch filter. */
    override fun onSuccess(path: String) {
        val intent = Intent(this, BatchFilterActivity::class.java)
        intent.putStringArrayListExtra("temp_file_path_list", arrayListOf(path))
        startActivity(intent)
        // Finishing takes the camera off the back stack, so Back from the filter screen does not
        // open it again.
        finish()
    }

    override fun onError(msg: String) = showToast(msg)

    /** Posted, as the controller takes the preview's rotation from the view finder's display once attached. */
    private fun startCamera() {
        viewFinder.post { cameraController.startCamera(CameraSelector.LENS_FACING_BACK) }
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult.
         */
        private const val CAMERA_REQUEST_CODE = 10
    }
}
