package ru.melvolia.whitechimera

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.util.Base64

/**
 * Carries a WG block but no whitelist or vk field.
 */
const val WG_KEY_JSON = """{"wg":{"private_key":"a2V5","address":"10.66.0.2/24","peer_public_key":"cGVlcg","endpoint":"vpn.example:51820"}}"""

/** An activation key that carries json. */
fun wcKey(json: String) = "wc://" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

/** Types raw into the screen's key field and presses Apply. */
fun ComposeTestRule.enterKey(raw: String) {
    // Replaces the field's text, so an earlier key never mixes in.
    onNode(hasSetTextAction()).performTextReplacement(raw)
    onNodeWithText("Apply").performClick()
}
