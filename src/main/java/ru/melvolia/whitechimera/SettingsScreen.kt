/*
 * Builds the settings screen, keeping its UI state in remembered MutableState holders and saving
 * changes through ChimeraConfig with a load, modify, save sequence. The activation key, the
 * whitelist switch and the VK credential refresh each reload the config from storage, change it,
 * save it, and then put the saved copy into the config state so the screen recomposes. VK
 * credentials come from a signed-in token through refreshVKCreds, which runs in the screen's
 * coroutine scope. That refresh can suspend on a captcha, which the overlay sheet resolves through
 * a shared CompletableDeferred. Toggling whitelist mode calls reconnectIfRunning, which restarts
 * the VPN service only when it is connected or connecting.
 */
package ru.melvolia.whitechimera

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import ru.melvolia.chimera.chimera.Chimera

/**
 * Opened only by the Privacy Policy button through the platform URI handler.
 */
private const val PRIVACY_URL = "https://policy.example/admin/privacy-policy.html"

/**
 * Settings sheet — activation key, whitelist-mode toggle, VK creds refresh,
 * log viewer, privacy link.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Scope is tied to this composition, so a refresh launched from it is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Loaded once on first composition; handlers replace the value with a freshly loaded and saved
    // instance rather than mutating this one, so readers such as the whitelist warning see the
    // change.
    val config = remember { mutableStateOf(ChimeraConfig.load(context)) }
    val keyText = remember { mutableStateOf("") }
    val importError = remember { mutableStateOf<String?>(null) }
    val importSuccess = remember { mutableStateOf(false) }
    // Mirrored separately so the Switch moves as soon as it is tapped; it is re-synced from the
    // config after an activation key is applied.
    val whitelistMode = remember { mutableStateOf(config.value.whitelistMode) }
    // Cached VK token (from previous in-app login or manual paste).
    val vkToken = remember { mutableStateOf<VKAccessToken?>(VKAuth.cachedToken(context)) }
    val vkExtractError = remember { mutableStateOf<String?>(null) }
    val vkExtractSuccess = remember { mutableStateOf<String?>(null) }
    // True while refreshVKCreds runs; it disables the refresh button and swaps its label for a
    // spinner.
    val vkExtracting = remember { mutableStateOf(false) }
    // These two flags only control whether the login and manual-paste sheets are drawn after the
    // Scaffold; each sheet's callback clears its own flag.
    val showVKLogin = remember { mutableStateOf(false) }
    val showVKManualPaste = remember { mutableStateOf(false) }
    // Non-null only while the extractor is waiting on a captcha; while it is set, the captcha
    // sheet is shown over the screen.
    val captchaChallenge = remember { mutableStateOf<VKCaptchaChallenge?>(null) }
    // Captured deferred so the VK extractor coroutine can be parked here
    // until the user solves the captcha. Set/cleared on each extract run.
    val captchaDeferred = remember { mutableStateOf<CompletableDeferred<String>?>(null) }

    val logText = remember { mutableStateOf("") }
    // Keyed on Unit, so the log is read once per entry into composition and does not refresh while
    // the screen stays open.
    LaunchedEffect(Unit) {
        logText.value = try {
            // 256L * 1024 = 262144 bytes, the cap described by the caption below the log box; a
            // null result becomes empty text, which displays as "No messages".
            Chimera.readLogFile(ChimeraConfig.logFile(context), 256L * 1024) ?: ""
        } catch (e: Exception) {
            "log read failed: ${e.message}"
        }
    }

    Scaffold(
        containerColor = Color(0xFF0A0A14),
        topBar = {
            TopAppBar(
                title = { Text("Settings", color = Color.White, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Close", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0A0A14)),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionHeader("Activation")
            Text("Enter Key", color = Color(0xFF9A9AA8), fontSize = 14.sp)
            // Monospace text with autocorrect off, so the pasted key is shown and kept as typed.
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
                placeholder = {
                    Text(
                        "wc://…",
                        color = SecondaryText,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                    )
                },
                keyboardOptions = KeyboardOptions(autoCorrect = false),
            )
            // Reads the key from storage-fresh config rather than config.value; on failure nothing
            // is saved and the typed text stays in the field for editing.
            Button(
                onClick = {
                    val raw = keyText.value
                    importError.value = null
                    importSuccess.value = false
                    val c = ChimeraConfig.load(context)
                    if (WCActivationKey.apply(raw, c)) {
                        // Save and publish happen only when apply returns true; the switch state
                        // is re-read from c afterwards so it shows whatever the applied config
                        // holds.
                        c.save(context)
                        config.value = c
                        whitelistMode.value = c.whitelistMode
                        keyText.value = ""
                        importSuccess.value = true
                    } else {
                        importError.value = "Invalid activation key. Expected wc://… format."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = keyText.value.isNotBlank(),
            ) { Text("Apply") }
            // Both flags are reset at the start of every Apply click, so at most one of these two
            // lines is visible after it.
            importError.value?.let { StatusLine(it, Color(0xFFEF4444)) }
            if (importSuccess.value) StatusLine("Activation key applied", Color(0xFF4ADE80))

            HorizontalDivider(color = Color(0xFF22222E))

            // ─────── Whitelist mode (routes through VK CDN) ───────
            SectionHeader("Белые списки")
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight gives the labels all remaining width, which keeps the switch pinned to
                // the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Белые списки",
                        color = Color.White,
                        fontSize = 16.sp,
                    )
                    Text(
                        "Через VK TURN — используется при шатдауне мобильной связи",
                        color = Color(0xFF8A8A98),
                        fontSize = 12.sp,
                    )
                }
                // Saving before reconnectIfRunning means the new value is already in storage when
                // the service is restarted.
                Switch(
                    checked = whitelistMode.value,
                    onCheckedChange = { newValue ->
                        whitelistMode.value = newValue
                        val c = ChimeraConfig.load(context)
                        c.whitelistMode = newValue
                        c.save(context)
                        config.value = c
                        // If VPN is running, restart it so the switch takes
                        // effect immediately (otherwise the user has to
                        // manually disconnect/reconnect to see whitelist
                        // mode actually kick in).
                        reconnectIfRunning(context)
                    },
                )
            }
            // The warning needs both whitelist mode on and no whitelist transport in the config;
            // because a successful refresh republishes config, it can disappear without reopening
            // the screen.
            if (whitelistMode.value && !config.value.hasWhitelistTransport) {
                StatusLine(
                    "⚠ Для режима «Белые списки» нужны свежие VK TURN creds. " +
                    "Сначала войдите в VK ниже и нажмите «Обновить VK creds» — после " +
                    "этого переподключите VPN.",
                    Color(0xFFE0A040),
                )
            } else {
                Text(
                    "Смена режима применяется при переподключении.",
                    color = Color(0xFF8A8A98),
                    fontSize = 12.sp,
                )
            }

            HorizontalDivider(color = Color(0xFF22222E))

            // ─────── VK direct-call extractor ───────
            SectionHeader("VK звонок")
            // Copied into a local val because a MutableState value cannot be smart-cast, which
            // lets tok.userID be read without a null assertion.
            val tok = vkToken.value
            if (tok != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("VK signed in", color = Color(0xFF4ADE80), fontSize = 15.sp)
                    Text(
                        "uid ${tok.userID}",
                        color = Color(0xFF8A8A98),
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // Refresh — re-runs the full chain with the cached token.
                Button(
                    onClick = {
                        scope.launch {
                            // The button is disabled while vkExtracting is true, so a second run
                            // cannot start and overwrite the captcha deferred of one that is still
                            // pending.
                            refreshVKCreds(
                                context = context,
                                vkToken = vkToken,
                                vkExtracting = vkExtracting,
                                vkExtractError = vkExtractError,
                                vkExtractSuccess = vkExtractSuccess,
                                captchaDeferred = captchaDeferred,
                                captchaChallenge = captchaChallenge,
                                config = config,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !vkExtracting.value,
                ) {
                    if (vkExtracting.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.Black,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Refreshing…")
                    } else {
                        Text("Обновить VK creds")
                    }
                }
                // The manual paste also stays available while signed in; a successful paste
                // replaces the current token.
                OutlinedButton(
                    onClick = { showVKManualPaste.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Paste token from webapp.vk.me") }
                // Sign out clears only the stored token and the messages; VK creds already saved
                // in the config are left as they are.
                OutlinedButton(
                    onClick = {
                        VKAuth.clear(context)
                        vkToken.value = null
                        vkExtractError.value = null
                        vkExtractSuccess.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF4444)),
                ) { Text("Sign out") }
            } else {
                Button(
                    onClick = { showVKLogin.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Войти в VK") }
                OutlinedButton(
                    onClick = { showVKManualPaste.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Or paste token manually") }
            }
            // These two lines are shared by login, manual paste, refresh and sign-out, each of
            // which clears or sets them.
            vkExtractError.value?.let { StatusLine(it, Color(0xFFEF4444)) }
            vkExtractSuccess.value?.let { StatusLine(it, Color(0xFF4ADE80)) }
            Text(
                "В режиме «Белые списки» whitelist-туннель ходит через VK CDN. " +
                "Телефон сам авторизуется в VK и держит звонок, чтобы получать " +
                "свежие TURN creds — это работает даже когда наш сервер режется TSPU.",
                color = Color(0xFF8A8A98),
                fontSize = 12.sp,
            )

            HorizontalDivider(color = Color(0xFF22222E))

            SectionHeader("Tunnel logs")
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = Color(0xFF12121C),
            ) {
                Box(modifier = Modifier.padding(10.dp)) {
                    // Shows the fallback both for an empty log and for a null read result.
                    Text(
                        logText.value.ifEmpty { "No messages" },
                        color = Color.White,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            Text(
                "Last 256 KB of tunnel logs. Use this when reporting connection issues.",
                color = Color(0xFF8A8A98),
                fontSize = 12.sp,
            )

            HorizontalDivider(color = Color(0xFF22222E))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { uriHandler.openUri(PRIVACY_URL) }) {
                    Text("Privacy Policy", color = AccentCyan)
                }
            }

            // Gives bottom room so the last row is not flush against the screen edge when scrolled
            // down.
            Spacer(Modifier.height(24.dp))
        }
    }

    // VK sign-in sheet — overlays Settings, dismisses back to it on close.
    if (showVKLogin.value) {
        // The flag is cleared first so the sheet closes on both outcomes; on failure the previous
        // token and state are kept and only the error is shown.
        VKLoginSheet(
            onComplete = { result ->
                showVKLogin.value = false
                result
                    .onSuccess { t ->
                        VKAuth.save(context, t)
                        vkToken.value = t
                        vkExtractError.value = null
                        vkExtractSuccess.value = "VK token saved (uid ${t.userID})"
                    }
                    .onFailure { e ->
                        vkExtractError.value = e.message ?: "VK login failed"
                    }
            },
        )
    }
    if (showVKManualPaste.value) {
        // Same handling as the login sheet, but with its own success and fallback error texts.
        VKManualTokenSheet(
            onComplete = { result ->
                showVKManualPaste.value = false
                result
                    .onSuccess { t ->
                        VKAuth.save(context, t)
                        vkToken.value = t
                        vkExtractError.value = null
                        vkExtractSuccess.value = "Token saved (uid ${t.userID})"
                    }
                    .onFailure { e ->
                        vkExtractError.value = e.message ?: "Token parse failed"
                    }
            },
        )
    }

    // VK captcha sheet — overlays Settings while a captcha is being solved.
    captchaChallenge.value?.let { challenge ->
        VKCaptchaSheet(
            challenge = challenge,
            onSolved = { token -> captchaDeferred.value?.complete(token) },
            onCancel = { captchaDeferred.value?.completeExceptionally(Exception("captcha cancelled")) },
        )
    }
}

/**
 * Renders the given text uppercased in a muted color, used for each section title.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text.uppercase(),
        color = Color(0xFF6A6A78),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Shows a one-color status message; callers pick red for errors, green for success and amber for
 * the whitelist warning.
 */
@Composable
private fun StatusLine(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Called after the whitelist switch changes; it does nothing when the tunnel is idle.
 */
private fun reconnectIfRunning(ctx: Context) {
    // If the VPN is up or currently bringing itself up, tear it down and bring
    // it back so any config changes (whitelist mode etc.) take effect right
    // away.
    val running = ChimeraVpnService.connected || ChimeraVpnService.status == "Connecting…"
    // Returning here means toggling the switch never starts a tunnel that was off.
    if (!running) return
    val stop = Intent(ctx, ChimeraVpnService::class.java).apply {
        action = "ru.melvolia.whitechimera.DISCONNECT"
    }
    // The stop and start intents go to the same service one after the other, so it receives
    // DISCONNECT before CONNECT.
    ctx.startService(stop)
    // VpnService.prepare returns a consent Intent when permission is needed; no activity is
    // available here to show it, so the tunnel stays stopped.
    if (VpnService.prepare(ctx) != null) {
        // VPN permission is missing — leave the tunnel stopped.
        return
    }
    val start = Intent(ctx, ChimeraVpnService::class.java).apply {
        action = "ru.melvolia.whitechimera.CONNECT"
    }
    // Started as a foreground service, which the platform requires for a service launched this way
    // to keep running.
    ContextCompat.startForegroundService(ctx, start)
}

/**
 * Takes the screen's state holders as parameters so it can run outside the composable and still
 * drive the same UI.
 */
private suspend fun refreshVKCreds(
    context: Context,
    vkToken: MutableState<VKAccessToken?>,
    vkExtracting: MutableState<Boolean>,
    vkExtractError: MutableState<String?>,
    vkExtractSuccess: MutableState<String?>,
    captchaDeferred: MutableState<CompletableDeferred<String>?>,
    captchaChallenge: MutableState<VKCaptchaChallenge?>,
    config: MutableState<ChimeraConfig>,
) {
    // Without a token it returns before touching any flags or messages.
    val token = vkToken.value ?: return
    vkExtracting.value = true
    vkExtractError.value = null
    vkExtractSuccess.value = null
    try {
        // The captcha callback suspends the extractor: it publishes a new deferred and the
        // challenge so the sheet appears, then waits; the finally block clears both whether the
        // captcha is solved, cancelled or the coroutine itself is cancelled.
        val extractor = VKCallExtractor(
            token = token,
            onCaptcha = { challenge ->
                val def = CompletableDeferred<String>()
                captchaDeferred.value = def
                captchaChallenge.value = challenge
                try {
                    // Returns the token passed to onSolved, or throws the "captcha cancelled"
                    // exception that onCancel completes the deferred with, back into the
                    // extractor.
                    def.await()
                } finally {
                    captchaChallenge.value = null
                    captchaDeferred.value = null
                }
            },
        )
        val creds = extractor.extract()
        // The config is reloaded only after extraction finishes, so the save starts from what is
        // stored at that moment.
        val c = ChimeraConfig.load(context)
        // The whole list is replaced with a single entry built from the extracted username,
        // password and TURN URL.
        c.vkCreds = listOf(
            VKTurnCreds(
                link = "client://self",
                user = creds.username,
                pass = creds.password,
                turn = creds.turnURL,
            ),
        )
        c.save(context)
        // Publishing the new config lets the whitelist warning re-check hasWhitelistTransport
        // straight away.
        config.value = c
        vkExtractSuccess.value = "VK creds обновлены (turn=${creds.turnURL})"
    } catch (e: Exception) {
        // Any Exception from extraction, loading or saving ends up here and is shown with its
        // message; nothing is saved after a failure in extract.
        vkExtractError.value = "Extract failed: ${e.message}"
    } finally {
        // Runs on every exit path, so the refresh button is enabled again after success, failure
        // or cancellation.
        vkExtracting.value = false
    }
}
