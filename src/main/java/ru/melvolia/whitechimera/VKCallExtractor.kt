package ru.melvolia.whitechimera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A captcha VK demands before it answers: its id and the address of its image. */
data class VKCaptchaChallenge(val sid: String, val imageURL: String)

/** The TURN credentials of a VK call. */
data class VKCallCreds(val username: String, val password: String, val turnURL: String)

/**
 * Gets TURN credentials by starting a VK call and joining it anonymously. A captcha goes to
 * onCaptcha, whose answer is sent with the same request again.
 */
class VKCallExtractor(
    private val token: VKAccessToken,
    private val onCaptcha: suspend (VKCaptchaChallenge) -> String,
) {
    companion object {
        const val API_VERSION = "5.199"
        /** VK's API and its calls platform; settings that a run points at the stand-in server. */
        var apiBase = "https://api.vk.com"
        var callsBase = "https://calls.okcdn.ru"
    }

    private val log = VKDebugLog.shared

    suspend fun extract(): VKCallCreds {
        log.log("calls.start for uid ${token.userID}")
        val link = call("$apiBase/method/calls.start", mapOf("access_token" to token.token, "v" to API_VERSION))
            .getJSONObject("response").getString("join_link")
        log.log("join link $link; anonymous login")
        val session = call("$callsBase/fb.do", mapOf("method" to "auth.anonymLogin")).getString("session_key")
        log.log("joining the call")
        val turn = call(
            "$callsBase/fb.do",
            mapOf(
                "method" to "vchat.joinConversationByLink",
                "joinLink" to link.trimEnd('/').substringAfterLast('/'),
                "session_key" to session,
            ),
        ).getJSONObject("turn_server")
        val creds = VKCallCreds(turn.getString("username"), turn.getString("credential"), turn.getJSONArray("urls").getString(0))
        log.log("TURN creds for ${creds.turnURL}")
        return creds
    }

    private suspend fun call(url: String, params: Map<String, String>): JSONObject {
        var form = params
        while (true) {
            val answer = withContext(Dispatchers.IO) { post(url, form) }
            val error = answer.optJSONObject("error") ?: return answer
            if (error.optInt("error_code") != 14) {
                log.log("VK error ${error.optInt("error_code")}: ${error.optString("error_msg")}")
                throw Exception(error.optString("error_msg", "VK error"))
            }
            val challenge = VKCaptchaChallenge(error.getString("captcha_sid"), error.getString("captcha_img"))
            log.log("captcha ${challenge.sid}")
            val key = onCaptcha(challenge)
            form = params + mapOf("captcha_sid" to challenge.sid, "captcha_key" to key)
        }
    }

    private fun post(url: String, form: Map<String, String>): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val body = form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            conn.outputStream.use { it.write(body.toByteArray()) }
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}
