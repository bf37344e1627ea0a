package ru.melvolia.whitechimera

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * android.hardware.Camera is deprecated, and the scanner's camera field has that type.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var host: Host

    @Before fun start() { host = Host(rule.activity) }

    @After fun stop() { host.close() }

    private fun openScanner(): org.robolectric.android.controller.ActivityController<QrScannerActivity> {
        rule.onNodeWithText("Scan QR").performClick()
        return host.startForResult(QrScannerActivity::class.java)
    }

    /** An NV21 preview frame of the camera's size, white, with text's QR code drawn in it. */
    private fun frame(camera: Camera, text: String?): ByteArray {
        val size = camera.parameters.previewSize
        // NV21 is a w*h luma plane followed by a half-size VU plane, so w*h*3/2 bytes. The value
        // -1 is 0xFF, white.
        val y = ByteArray(size.width * size.height * 3 / 2) { -1 }
        // The code is a square whose side is the preview height. A null text returns the blank
        // frame.
        val qr = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size.height, size.height) } ?: return y
        // Only luma is written: dark modules become 0, and chroma stays 0xFF.
        for (r in 0 until qr.height) for (c in 0 until qr.width) if (qr[c, r]) y[r * size.width + c] = 0
        return y
    }

    @Test
    fun scannedKeyIsApplied() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scanner = openScanner()
        // Reads the activity's private field "camera", so renaming it breaks this test.
        val camera = ReflectionHelpers.getField<Camera>(scanner.get(), "camera")
        // A frame without a code must leave the scanner open.
        shadowOf(camera).invokePreviewCallback(frame(camera, null))
        assertFalse(scanner.get().isFinishing)
        val key = wcKey(WG_KEY_JSON)
        shadowOf(camera).invokePreviewCallback(frame(camera, key))
        host.returnResult(scanner)
        // The camera must be released once the scanner is done.
        assertTrue(shadowOf(camera).isReleased)
        rule.onNode(hasSetTextAction()).assert(hasText(key))
        rule.onNodeWithText("Key applied").assertExists()
    }

    @Test
    fun backOrRefusedCameraChangesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        var scanner = openScanner()
        // Back ends the scanner with no result.
        scanner.get().onBackPressedDispatcher.onBackPressed()
        host.returnResult(scanner)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        scanner = openScanner()
        val asked = shadowOf(scanner.get()).lastRequestedPermission
        // The scanner asked for the camera itself. A denied answer must finish it.
        scanner.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(scanner.get().isFinishing)
        host.returnResult(scanner)
        rule.onNode(hasSetTextAction()).assert(hasText("wc://…"))
        rule.onNodeWithText("Key applied").assertDoesNotExist()
    }
}
