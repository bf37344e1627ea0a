package ru.melvolia.whitechimera

import android.content.Context
import java.net.URLDecoder

/** A VK access token with its user and, when VK gives one, its expiry (epoch millis). */
data class VKAccessToken(val token: String, val userID: Long, val expiresAt: Long? = null) {
    companion object {
        /**
         * Parses the text VK's OAuth redirect carries (access_token=…&expires_in=…&user_id=…),
         * after the '#' or '?' of a URL, or bare.
         */
        fun parse(text: String): Result<VKAccessToken> = runCatching {
            val s = text.trim()
            val query = when {
                '#' in s -> s.substringAfter('#')
                '?' in s -> s.substringAfter('?')
                else -> s
            }
            val params = query.split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            params["error"]?.let { throw Exception(params["error_description"] ?: it) }
            val token = params["access_token"]?.takeIf { it.isNotEmpty() } ?: throw Exception("No access_token in the text")
            val uid = params["user_id"]?.toLongOrNull() ?: throw Exception("No user_id in the text")
            val expiresIn = params["expires_in"]?.toLongOrNull()?.takeIf { it > 0 }
            VKAccessToken(token, uid, expiresIn?.let { System.currentTimeMillis() + it * 1000 })
        }
    }
}

/** VK sign-in: the OAuth address (VK's implicit flow) and the token kept in private storage. */
object VKAuth {
    /** The OAuth host; a setting that a run points at the stand-in server. */
    var oauthBase = "https://oauth.vk.com"
    const val REDIRECT_URI = "https://oauth.vk.com/blank.html"
    private const val CLIENT_ID = "6287487"
    private const val PREFS = "vk_auth"

    fun authorizeUrl() = "$oauthBase/authorize?client_id=$CLIENT_ID&redirect_uri=$REDIRECT_URI" +
        "&display=mobile&scope=offline&response_type=token&v=${VKCallExtractor.API_VERSION}"

    fun cachedToken(context: Context): VKAccessToken? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = p.getString("token", null) ?: return null
        return VKAccessToken(token, p.getLong("user_id", 0), p.getLong("expires_at", 0).takeIf { it > 0 })
    }

    fun save(context: Context, token: VKAccessToken) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("token", token.token)
            .putLong("user_id", token.userID)
            .putLong("expires_at", token.expiresAt ?: 0)
            .apply()
        VKDebugLog.shared.log("token saved for uid ${token.userID}")
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        VKDebugLog.shared.log("signed out")
    }
}
