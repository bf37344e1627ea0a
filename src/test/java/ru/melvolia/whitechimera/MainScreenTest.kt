package ru.melvolia.whitechimera

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun keyWithWGParamsIsAppliedAndKept() {
        rule.enterKey(wcKey(WG_KEY_JSON))
        rule.onNodeWithText("Key applied").assertExists()
        rule.onNodeWithText("Connect").assertIsEnabled()
        // Recreating the activity shows that the key is kept in saved config and not only in
        // screen state.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Connect").assertIsEnabled()
        // JSON with no whitelist field leaves whitelist mode on.
        assertTrue(ChimeraConfig.load(rule.activity).whitelistMode)
    }

    @Test
    fun invalidKeyOrOneWithoutWGParams() {
        rule.onNodeWithText("Apply").assertIsNotEnabled()
        // Only one slash after "wc:", so the prefix check fails.
        rule.enterKey("wc:/nope")
        rule.onNodeWithText("Invalid key (expected wc://…)").assertExists()
        assertFalse(ChimeraConfig.load(rule.activity).whitelistMode)
        rule.enterKey(wcKey("""{"whitelist":false}"""))
        rule.onNodeWithText("Key applied, but no WG params").assertExists()
        rule.onNodeWithText("Connect").assertIsNotEnabled()
    }

    @Test
    fun pasteFillsTheField() {
        rule.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("key", "wc://pasted"))
        rule.onNodeWithText("Paste").performClick()
        rule.onNode(hasSetTextAction()).assert(hasText("wc://pasted"))
    }

    @Test
    fun settingsKeyWhitelistAndPrivacy() {
        rule.onNodeWithContentDescription("Settings").performClick()
        // '%' is not base64url, so decoding throws and the key is refused.
        rule.enterKey("wc://%%%")
        rule.onNodeWithText("Invalid activation key. Expected wc://… format.").assertExists()
        rule.enterKey(wcKey("""{"whitelist":true}"""))
        rule.onNodeWithText("Activation key applied").assertExists()
        rule.onNode(hasSetTextAction()).assert(hasText("wc://…"))
        rule.onNode(isToggleable()).assertIsOn()
        // The ⚠ warning shows only while the whitelist switch is on.
        rule.onNodeWithText("⚠", substring = true).assertExists()
        rule.onNode(isToggleable()).performClick().assertIsOff()
        assertFalse(ChimeraConfig.load(rule.activity).whitelistMode)
        rule.onNodeWithText("⚠", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Privacy Policy").performScrollTo().performClick()
        assertEquals(Uri.parse("https://policy.example/admin/privacy-policy.html"), shadowOf(rule.activity).nextStartedActivity.data)
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("White Chimera").assertExists()
    }

    @Test
    fun keyRules() {
        val cfg = ChimeraConfig()
        val json = """{"wg":{"endpoint":"e:1"},"vk":[{"link":"l","user":"u","pass":"p","turn":"tt"}]}"""
        val key = "wc://" + java.util.Base64.getUrlEncoder().encodeToString(json.toByteArray())
        // The plain url encoder pads, so this key ends in '='. The padded key, the same key
        // wrapped in whitespace, and the unpadded form are all accepted.
        assertTrue(key.endsWith("=") && WCActivationKey.apply("  $key\n", cfg) && WCActivationKey.apply(wcKey(json), cfg))
        assertEquals("e:1", cfg.endpoint)
        assertEquals(listOf(VKTurnCreds("l", "u", "p", "tt")), cfg.vkCreds)
        // Refused: bad base64, a JSON array, truncated JSON, and an upper-case prefix. None of
        // them may touch cfg.
        for (bad in listOf("wc://!!", wcKey("[1]"), wcKey("{"), "WC://" + key.drop(5))) assertFalse(bad, WCActivationKey.apply(bad, cfg))
        assertEquals("e:1", cfg.endpoint)
        // 512 stays in bytes. 1536/1024 = 1.5 KB, 2 shl 20 = 2.0 MB, 3 shl 30 = 3.0 GB, with one
        // decimal above bytes.
        assertEquals(listOf("512 B", "1.5 KB", "2.0 MB", "3.0 GB"), listOf(512L, 1536L, 2L shl 20, 3L shl 30).map(::fmtBytes))
    }
}
