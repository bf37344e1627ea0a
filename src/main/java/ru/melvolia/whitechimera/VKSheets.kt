package ru.melvolia.whitechimera

import android.graphics.BitmapFactory
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** VK sign-in in a WebView; completes when VK redirects to its blank page with the token. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VKLoginSheet(onComplete: (Result<VKAccessToken>) -> Unit) {
    ModalBottomSheet(onDismissRequest = { onComplete(Result.failure(Exception("VK login cancelled"))) }) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        @Deprecated("The String form serves every API level")
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            if (!url.startsWith(VKAuth.REDIRECT_URI)) return false
                            VKDebugLog.shared.log("OAuth redirect received")
                            onComplete(VKAccessToken.parse(url))
                            return true
                        }
                    }
                    VKDebugLog.shared.log("OAuth page opened")
                    loadUrl(VKAuth.authorizeUrl())
                }
            },
            modifier = Modifier.fillMaxWidth().height(480.dp),
        )
    }
}

/** A token pasted as the text copied from webapp.vk.me. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VKManualTokenSheet(onComplete: (Result<VKAccessToken>) -> Unit) {
    val text = remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = { onComplete(Result.failure(Exception("Token paste cancelled"))) }) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Paste the text copied from webapp.vk.me")
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("access_token=…&user_id=…") },
            )
            Button(
                onClick = { onComplete(VKAccessToken.parse(text.value)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = text.value.isNotBlank(),
            ) { Text("Save") }
        }
    }
}

/** Shows VK's captcha image and sends the answer typed under it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VKCaptchaSheet(challenge: VKCaptchaChallenge, onSolved: (String) -> Unit, onCancel: () -> Unit) {
    val answer = remember(challenge) { mutableStateOf("") }
    val image = produceState<ImageBitmap?>(null, challenge) {
        value = try {
            withContext(Dispatchers.IO) {
                URL(challenge.imageURL).openStream().use { BitmapFactory.decodeStream(it) }
            }?.asImageBitmap()
        } catch (e: Exception) {
            VKDebugLog.shared.log("captcha image failed: ${e.message}")
            null
        }
    }
    ModalBottomSheet(onDismissRequest = onCancel) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("VK asks for a captcha")
            image.value?.let { Image(it, contentDescription = "Captcha", modifier = Modifier.fillMaxWidth().height(80.dp)) }
            OutlinedTextField(
                value = answer.value,
                onValueChange = { answer.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Captcha text") },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onCancel) { Text("Cancel") }
                Button(onClick = { onSolved(answer.value.trim()) }, enabled = answer.value.isNotBlank()) { Text("Send") }
            }
        }
    }
}
