package ru.melvolia.whitechimera

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** One set of VK TURN credentials: the call link they came from, the TURN user, password and URL. */
data class VKTurnCreds(val link: String, val user: String, val pass: String, val turn: String)

/**
 * The app's configuration, kept in the app's private storage as the same JSON object an
 * activation key carries (see [WCActivationKey]).
 */
class ChimeraConfig {
    var privateKey = ""
    var address = ""
    var peerPublicKey = ""
    var endpoint = ""
    var whitelistMode = false
    var vkCreds: List<VKTurnCreds> = emptyList()

    val hasWGStaticParams get() = listOf(privateKey, address, peerPublicKey, endpoint).all { it.isNotBlank() }
    val hasWhitelistTransport get() = vkCreds.isNotEmpty()

    /** Copies what the object holds; every part is optional. */
    fun read(json: JSONObject) {
        json.optJSONObject("wg")?.let { wg ->
            privateKey = wg.optString("private_key", privateKey)
            address = wg.optString("address", address)
            peerPublicKey = wg.optString("peer_public_key", peerPublicKey)
            endpoint = wg.optString("endpoint", endpoint)
        }
        if (json.has("whitelist")) whitelistMode = json.optBoolean("whitelist")
        json.optJSONArray("vk")?.let { vk ->
            vkCreds = (0 until vk.length()).mapNotNull { vk.optJSONObject(it) }.map {
                VKTurnCreds(it.optString("link"), it.optString("user"), it.optString("pass"), it.optString("turn"))
            }
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("wg", JSONObject().put("private_key", privateKey).put("address", address)
            .put("peer_public_key", peerPublicKey).put("endpoint", endpoint))
        .put("whitelist", whitelistMode)
        .put("vk", JSONArray(vkCreds.map {
            JSONObject().put("link", it.link).put("user", it.user).put("pass", it.pass).put("turn", it.turn)
        }))

    fun save(context: Context) {
        File(context.filesDir, FILE).writeText(toJson().toString())
    }

    companion object {
        private const val FILE = "chimera_config.json"

        fun load(context: Context): ChimeraConfig {
            val cfg = ChimeraConfig()
            val file = File(context.filesDir, FILE)
            if (file.exists()) cfg.read(JSONObject(file.readText()))
            return cfg
        }

        /** The tunnel's log file. */
        fun logFile(context: Context): String = File(context.filesDir, "chimera.log").path
    }
}
