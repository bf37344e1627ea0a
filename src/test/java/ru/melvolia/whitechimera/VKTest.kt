package ru.melvolia.whitechimera

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VKTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var host: Host

    @Before fun start() { host = Host(rule.activity) }

    @After fun stop() { host.close() }

    /** Where the stand-in's authorize page redirects, as VK's would. */
    private fun authorize(url: String) =
        (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")

    /**
     * Signs in without the UI. getOrThrow fails the test if the redirect can't be parsed.
     */
    private fun signIn() = VKAuth.save(rule.activity, VKAccessToken.parse(authorize(VKAuth.authorizeUrl())).getOrThrow())

    private fun openSettings() = rule.onNodeWithContentDescription("Settings").performClick()

    private fun webView(): WebView {
        // Depth-first search of the view tree for the first WebView.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Waits for idle so the sheet is attached, then searches every window, not just the
        // activity's.
        rule.waitForIdle()
        return WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { find(it) }
    }

    /** Sends the sign-in sheet's WebView to url, as VK's redirect would. */
    private fun redirect(url: String) {
        val web = webView()
        // Robolectric's WebView loads nothing, so the client's shouldOverrideUrlLoading is called
        // directly to play the redirect.
        rule.runOnUiThread { shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url) }
    }

    private fun paste(text: String) {
        // The field is found by its "access_token=…" hint.
        rule.onNode(hasText("access_token=…", substring = true)).performTextReplacement(text)
        rule.onNodeWithText("Save").performClick()
    }

    /**
     * Substring match, since shown messages carry more text than the part checked.
     */
    private fun awaitText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun answerCaptcha(answer: String) {
        rule.onNode(hasText("Captcha text")).performTextReplacement(answer)
        rule.onNodeWithText("Send").performClick()
    }

    @Test
    fun signInKeepsTheTokenUntilSignOut() {
        openSettings()
        rule.onNodeWithText("Войти в VK").performScrollTo().performClick()
        // lastLoadedUrl is the authorize URL that the sheet opened. Asking the server for it
        // yields the redirect to hand back.
        redirect(authorize(shadowOf(webView()).lastLoadedUrl))
        rule.onNodeWithText("VK token saved (uid 42)").assertExists()
        rule.onNodeWithText("VK signed in").assertExists()
        // After recreating, the token must still be there, read from storage.
        rule.activityRule.scenario.recreate()
        openSettings()
        rule.onNodeWithText("uid 42").assertExists()
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNodeWithText("Войти в VK").assertExists()
        assertNull(VKAuth.cachedToken(rule.activity))
    }

    @Test
    fun refusedSignInAndPastedTokens() {
        openSettings()
        rule.onNodeWithText("Войти в VK").performScrollTo().performClick()
        // An error fragment. The app shows error_description, with '+' read as a space.
        redirect(VKAuth.REDIRECT_URI + "#error=access_denied&error_description=User+denied+your+request")
        rule.onNodeWithText("User denied your request").assertExists()
        rule.onNodeWithText("Or paste token manually").performScrollTo().performClick()
        // A whole redirect URL is accepted, and the token is taken from its fragment.
        paste("https://webapp.vk.me/#access_token=abc&expires_in=0&user_id=7")
        rule.onNodeWithText("Token saved (uid 7)").assertExists()
        rule.onNodeWithText("Paste token from webapp.vk.me").performScrollTo().performClick()
        // Text without access_token is refused.
        paste("user_id=8")
        rule.onNodeWithText("No access_token in the text").assertExists()
    }

    @Test
    fun credsRefreshAsksForACaptchaUntilSolved() {
        signIn()
        openSettings()
        // Turns whitelist mode on, which starts off, while no VK creds exist, so ⚠ shows. It must
        // go once creds are saved.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("⚠", substring = true).assertExists()
        rule.onNodeWithText("Обновить VK creds").performScrollTo().performClick()
        awaitText("Captcha text")
        // A wrong answer must bring another captcha. The test waits until the server holds two
        // answers and types the second.
        answerCaptcha("0")
        rule.waitUntil(5000) { host.vk.captchaAnswers.size == 2 }
        answerCaptcha(host.vk.captchaAnswers[1])
        awaitText("VK creds обновлены (turn=turn:")
        val creds = ChimeraConfig.load(rule.activity).vkCreds.single()
        assertTrue(creds.link == "client://self" && creds.user.isNotEmpty() && creds.pass.isNotEmpty())
        rule.onNodeWithText("⚠", substring = true).assertDoesNotExist()
    }

    @Test
    fun cancelledCaptchaOrForeignTokenFails() {
        signIn()
        openSettings()
        rule.onNodeWithText("Обновить VK creds").performScrollTo().performClick()
        awaitText("Captcha text")
        rule.onNodeWithText("Cancel").performClick()
        awaitText("Extract failed: captcha cancelled")
        // A cancelled captcha saves no creds.
        assertEquals(emptyList<VKTurnCreds>(), ChimeraConfig.load(rule.activity).vkCreds)
        rule.onNodeWithText("Paste token from webapp.vk.me").performScrollTo().performClick()
        // A token unknown to the server. The refresh must fail with VK's error text and leave the
        // button usable.
        paste("access_token=forged&user_id=1")
        rule.onNodeWithText("Обновить VK creds").performScrollTo().performClick()
        awaitText("Extract failed: User authorization failed: invalid access_token")
        rule.onNodeWithText("Обновить VK creds").assertIsEnabled()
    }

    @Test
    fun vpnRefresherGetsCreds() {
        signIn()
        val vk = host.vk
        runBlocking { VKCallExtractor(VKAuth.cachedToken(rule.activity)!!) { vk.captchaAnswers.last() }.extract() }
        rule.enterKey(wcKey(WG_KEY_JSON))
        ShadowVpnService.setPrepareResult(null)
        rule.onNodeWithText("Connect").performClick()
        host.runServices()
        rule.waitUntil(5000) { ChimeraVpnService.connected }
        // The tunnel's refresher ran, as both the log line and the saved creds show.
        assertTrue(File(ChimeraConfig.logFile(rule.activity)).readText().contains("VK creds refreshed, turn turn:"))
        assertEquals("client://self", ChimeraConfig.load(rule.activity).vkCreds.single().link)
        rule.onNodeWithText("Disconnect").performClick()
        // Runs the disconnect intent, so the service is destroyed before host.close.
        host.runServices()
    }
}
