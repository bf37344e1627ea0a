package ru.melvolia.whitechimera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.math.abs

/**
 * Reads a QR code from the camera's preview frames and finishes with its text in the extra
 * "qr_result"; back or a refused camera permission finishes with RESULT_CANCELED.
 */
@Suppress("DEPRECATION") // android.hardware.Camera serves every API level the app runs on.
class QrScannerActivity : ComponentActivity() {
    private var camera: Camera? = null
    private var width = 0
    private var height = 0

    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        setContent {
            Box(Modifier.fillMaxSize()) {
                AndroidView(factory = { ctx -> SurfaceView(ctx).apply { holder.addCallback(preview) } }, modifier = Modifier.fillMaxSize())
                Text(
                    "Point the camera at the key's QR code",
                    color = Color.White,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                )
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            askCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openCamera() {
        val cam = Camera.open() ?: return finish()
        val params = cam.parameters
        // The supported size nearest 640x480.
        val size = params.supportedPreviewSizes?.minByOrNull { abs(it.width - 640) + abs(it.height - 480) }
        width = size?.width ?: 640
        height = size?.height ?: 480
        params.setPreviewSize(width, height)
        cam.parameters = params
        cam.setPreviewCallback { data, _ -> decode(data) }
        camera = cam
    }

    private val preview = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            camera?.apply { setPreviewDisplay(holder); startPreview() }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            camera?.stopPreview()
        }
    }

    /** Decodes one NV21 preview frame; its luminance plane comes first. */
    private fun decode(frame: ByteArray) {
        if (isFinishing) return
        val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        setResult(RESULT_OK, Intent().putExtra("qr_result", text))
        finish()
    }

    override fun onDestroy() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onDestroy()
    }
}
