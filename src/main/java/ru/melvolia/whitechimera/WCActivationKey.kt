package ru.melvolia.whitechimera

import org.json.JSONObject
import java.util.Base64

/**
 * An activation key: "wc://" followed by base64url (padding optional) of the JSON object that
 * [ChimeraConfig.read] takes.
 */
object WCActivationKey {
    private const val PREFIX = "wc://"

    /** Copies what the key holds into cfg; a malformed key answers false and leaves cfg alone. */
    fun apply(raw: String, cfg: ChimeraConfig): Boolean {
        // Surrounding whitespace, such as a newline left by a paste, is dropped before the prefix
        // check, which is case-sensitive.
        val text = raw.trim()
        if (!text.startsWith(PREFIX)) return false
        val json = try {
            // The url decoder takes input with or without '=' padding. Illegal characters,
            // non-object JSON and broken JSON all throw, which gives false.
            JSONObject(String(Base64.getUrlDecoder().decode(text.removePrefix(PREFIX)), Charsets.UTF_8))
        } catch (e: Exception) {
            return false
        }
        cfg.read(json)
        return true
    }
}
