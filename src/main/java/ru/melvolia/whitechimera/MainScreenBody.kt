package ru.melvolia.whitechimera

import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MainScreenBody(
    private val connected: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val activity: MainActivity,
    private val vpnPermLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showSettings: MutableState<Boolean>,
    private val hasConfig: MutableState<Boolean>,
    private val inBytes: MutableState<Long>,
    private val outBytes: MutableState<Long>,
    private val keyText: MutableState<String>,
    private val scanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val clipboard: ClipboardManager,
    private val message: MutableState<String?>,
) {

    @Composable
    operator fun invoke() {
        // The state values are read once at the top so this composition observes them and
        // recomposes when they change; the click handlers read connected and status afresh, since
        // a lambda may run after the values have moved on.
        val isConnected = connected.value
        val statusText = status.value
        val scrollState = rememberScrollState()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "White Chimera",
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = { showSettings.value = true }) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = "Settings",
                        tint = Color(0xFF99AABC),
                    )
                }
            }

            Spacer(Modifier.height(28.dp))

            Text(
                text = statusText,
                color = if (isConnected) Color(0xFF4ADE80) else Color(0xFFB0B0C0),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(24.dp))

            Button(
                onClick = {
                    if (connected.value || status.value == "Connecting…") {
                        activity.stopVpn()
                    } else {
                        // The system asks for VPN consent first when it has not been granted yet
                        val intent = VpnService.prepare(activity)
                        // A null intent means consent is already held, so the VPN starts at once;
                        // otherwise the launcher's result callback decides whether to start.
                        if (intent != null) vpnPermLauncher.launch(intent) else activity.startVpn()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = hasConfig.value,
            ) {
                MainScreenButtonContent(isConnected, statusText)
            }

            // Traffic counters appear only while connected; their numbers are read inside this
            // branch, so while disconnected the screen does not recompose on counter updates.
            if (isConnected) {
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "↓ ${fmtBytes(inBytes.value)}",
                        color = Color(0xFF4ADE80),
                        fontSize = 14.sp,
                    )
                    Text(
                        text = "↑ ${fmtBytes(outBytes.value)}",
                        color = Color(0xFF3F99FF),
                        fontSize = 14.sp,
                    )
                }
            }

            Spacer(Modifier.height(40.dp))

            HorizontalDivider(color = Color(0xFF22222E))

            Spacer(Modifier.height(16.dp))

            Text(
                text = "Activation key",
                color = Color(0xFF9A9AA8),
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Start),
            )

            Spacer(Modifier.height(8.dp))

            OutlinedTextField(
                value = keyText.value,
                onValueChange = { keyText.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp),
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                placeholder = { KeyPlaceholderContent() },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            )

            Spacer(Modifier.height(8.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = {
                        scanLauncher.launch(Intent(activity, QrScannerActivity::class.java))
                    },
                ) {
                    ScanButtonContent()
                }
                OutlinedButton(
                    onClick = {
                        clipboard.getText()?.text?.let { keyText.value = it }
                    },
                ) {
                    PasteButtonContent()
                }
                Button(
                    onClick = { applyKey(activity, hasConfig, message, keyText.value) },
                    enabled = keyText.value.isNotBlank(),
                ) {
                    ApplyButtonContent()
                }
            }

            val messageText = message.value
            // A null message hides the notice together with its spacer; an empty string still
            // reserves the spacing.
            if (messageText != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = messageText,
                    color = Color(0xFFE0A040),
                    fontSize = 13.sp,
                )
            }
        }
    }
}
