package ru.melvolia.whitechimera

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

val SecondaryText = Color(0xFF8A8A98)
val AccentCyan = Color(0xFF22D3EE)

/** Applies an activation key typed, pasted or scanned on the main screen. */
fun applyKey(activity: MainActivity, hasConfig: MutableState<Boolean>, message: MutableState<String?>, raw: String) {
    val cfg = ChimeraConfig.load(activity)
    val ok = WCActivationKey.apply(raw, cfg)
    if (ok) {
        // A working activation key must also enable whitelist mode.
        cfg.whitelistMode = true
        // Saved only on success, so an invalid key never alters the stored configuration.
        cfg.save(activity)
        hasConfig.value = cfg.hasWGStaticParams
        message.value = if (hasConfig.value) "Key applied" else "Key applied, but no WG params"
    } else {
        message.value = "Invalid key (expected wc://\u2026)"
    }
}

@Composable
fun MainScreenButtonContent(connected: Boolean, status: String) {
    if (status == "Connecting…") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.Black)
            Spacer(Modifier.width(8.dp))
            Text("Connecting…")
        }
    } else {
        Text(if (connected) "Disconnect" else "Connect", fontSize = 16.sp)
    }
}

@Composable
fun KeyPlaceholderContent() {
    Text("wc://…", color = SecondaryText, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable
fun ScanButtonContent() = Text("Scan QR")

@Composable
fun PasteButtonContent() = Text("Paste")

@Composable
fun ApplyButtonContent() = Text("Apply")

/** A byte count in B, KB, MB or GB, the larger units with one decimal. */
fun fmtBytes(n: Long): String {
    if (n < 1024) return "$n B"
    var v = n / 1024.0
    for (unit in listOf("KB", "MB")) {
        if (v < 1024) return String.format(Locale.US, "%.1f %s", v, unit)
        v /= 1024
    }
    return String.format(Locale.US, "%.1f GB", v)
}
