/*
 * Hosts the app's Compose UI and links it to ChimeraVpnService. The service reports status through
 * a static callback that onCreate installs and onDestroy clears, and the callback pushes values
 * into two state holders that the UI reads. MainScreen shows either the settings screen or the
 * main body. While connected, it polls byte counters once a second and hands its state holders and
 * launchers to MainScreenBody. Connecting and disconnecting send intents with custom actions to
 * the service.
 */
package ru.melvolia.whitechimera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * Seeded from the service's static values so a recreated activity shows the current state
     * before the next callback arrives.
     */
    private val statusState = mutableStateOf(ChimeraVpnService.status)
    private val connectedState = mutableStateOf(ChimeraVpnService.connected)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VKDebugLog.shared.configure(this.filesDir)

        // The callback may fire off the main thread, so runOnUiThread keeps the Compose state
        // writes on the UI thread. Assigning it replaces any earlier activity's callback.
        ChimeraVpnService.onStatusChange = { s, c ->
            runOnUiThread { statusState.value = s; connectedState.value = c }
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                MainScreen()
            }
        }
    }

    override fun onDestroy() {
        // The service outlives this activity; drop the callback so it no longer holds it.
        ChimeraVpnService.onStatusChange = null
        super.onDestroy()
    }

    @Composable
    fun MainScreen() {
        val showSettingsState = remember { mutableStateOf(false) }
        var showSettings by showSettingsState
        // Settings replaces the whole screen. The early return skips building the main body, and
        // the settings callback resets the flag to come back.
        if (showSettings) {
            SettingsScreen { showSettings = false }
            return
        }

        val clipboard = LocalClipboardManager.current
        val keyTextState = remember { mutableStateOf("") }
        var keyText by keyTextState
        val messageState = remember { mutableStateOf<String?>(null) }
        var message by messageState
        val status by statusState
        val connected by connectedState
        // The config is read once and kept by remember. applyKey receives this holder so it can
        // update it after a scanned key is applied.
        val hasConfigState = remember { mutableStateOf(ChimeraConfig.load(this).hasWGStaticParams) }
        // Live byte counters, polled while VPN is connected
        val inBytesState = remember { mutableStateOf(0L) }
        var inBytes by inBytesState
        val outBytesState = remember { mutableStateOf(0L) }
        var outBytes by outBytesState
        // Keyed on connected, so a change cancels and restarts the effect. When it becomes false,
        // the loop exits at once and the counters keep their last values.
        LaunchedEffect(connected) {
            while (connected) {
                inBytes = ChimeraVpnService.bytesIn
                outBytes = ChimeraVpnService.bytesOut
                delay(1000)
            }
        }

        val vpnPermLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) startVpn()
            else message = "VPN permission denied"
        }

        val scanLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A cancelled scan or a missing "qr_result" extra does nothing. Otherwise the
                // scanned text fills the key field and is applied immediately.
                result.data?.getStringExtra("qr_result")?.let { code ->
                    keyText = code
                    applyKey(this, hasConfigState, messageState, code)
                }
            }
        }

        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0A0A14)) {
            // The holders are passed rather than their values so the body can both read and write
            // them. The trailing call invokes the composable that MainScreenBody returns.
            MainScreenBody(connectedState, statusState, this, vpnPermLauncher, showSettingsState, hasConfigState, inBytesState, outBytesState, keyTextState, scanLauncher, clipboard, messageState)()
        }
    }

    fun startVpn() {
        val intent = Intent(this, ChimeraVpnService::class.java).setAction("ru.melvolia.whitechimera.CONNECT")
        // From Android 8, this start requires the service to enter the foreground shortly after it
        // starts.
        ContextCompat.startForegroundService(this, intent)
    }

    fun stopVpn() {
        val intent = Intent(this, ChimeraVpnService::class.java).setAction("ru.melvolia.whitechimera.DISCONNECT")
        // Disconnect only delivers the action to the service, so a plain start is used.
        startService(intent)
    }
}
