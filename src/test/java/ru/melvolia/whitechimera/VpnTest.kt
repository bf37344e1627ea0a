package ru.melvolia.whitechimera

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import ru.melvolia.stubs.ShadowVpnServiceBuilder
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var host: Host

    @Before fun start() { host = Host(rule.activity) }

    @After fun stop() { host.close() }

    private fun connect() {
        rule.onNodeWithText("Connect").performClick()
        host.runServices()
        rule.waitUntil(5000) { ChimeraVpnService.connected }
    }

    private fun disconnect() {
        rule.onNodeWithText("Disconnect").performClick()
        host.runServices()
    }

    @Test
    fun connectCountsTrafficAndDisconnects() {
        rule.enterKey(wcKey(WG_KEY_JSON))
        // With prepare answering null, Connect skips the consent dialog and sends the service
        // intent at once.
        ShadowVpnService.setPrepareResult(null)
        connect()
        rule.onNodeWithText("Connected").assertExists()
        val packet = ByteArray(100) { it.toByte() }
        val tun = ShadowVpnServiceBuilder.peer()
        // Bytes written to the tun peer come back unchanged. read is repeated because one call may
        // return fewer than 100 bytes.
        tun.write(ByteBuffer.wrap(packet))
        val back = ByteBuffer.allocate(100)
        while (back.hasRemaining()) tun.read(back)
        assertArrayEquals(packet, back.array())
        // The 100-byte packet is counted once in each direction.
        rule.waitUntil(5000) { ChimeraVpnService.bytesIn == 100L && ChimeraVpnService.bytesOut == 100L }
        // Moves the compose clock 1100 ms so the screen's counters redraw with the new totals.
        rule.mainClock.advanceTimeBy(1100)
        rule.onNodeWithText("↓ 100 B").assertExists()
        rule.onNodeWithText("↑ 100 B").assertExists()
        disconnect()
        rule.onNodeWithText("Disconnected").assertExists()
        // The counters are hidden once disconnected.
        rule.onNodeWithText("↓ 100 B").assertDoesNotExist()
        assertFalse(host.vpnRunning)
    }

    @Test
    fun leavingTheScreenKeepsTheTunnelAndReleasesTheScreen() {
        rule.enterKey(wcKey(WG_KEY_JSON))
        ShadowVpnService.setPrepareResult(null)
        connect()
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Destroying the screen must clear the status callback, so the service keeps no dead
        // activity, while the tunnel stays up.
        assertNull(ChimeraVpnService.onStatusChange)
        assertTrue(ChimeraVpnService.connected)
        val app = RuntimeEnvironment.getApplication()
        // With no screen, disconnecting goes straight to the service as an ACTION_DISCONNECT
        // intent.
        app.startService(Intent(app, ChimeraVpnService::class.java).setAction(ChimeraVpnService.ACTION_DISCONNECT))
        host.runServices()
    }

    @Test
    fun consentIsAskedFirst() {
        rule.enterKey(wcKey(WG_KEY_JSON))
        rule.onNodeWithText("Connect").performClick()
        host.answerVpnConsent(false)
        // A refusal shows a message and starts no service.
        rule.onNodeWithText("VPN permission denied").assertExists()
        rule.onNodeWithText("Connect").performClick()
        host.answerVpnConsent(true)
        host.runServices()
        rule.waitUntil(5000) { ChimeraVpnService.connected }
        disconnect()
    }

    @Test
    fun whitelistSwitchRestartsTheTunnelAndSettingsShowsItsLog() {
        rule.enterKey(wcKey(WG_KEY_JSON))
        ShadowVpnService.setPrepareResult(null)
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("No messages").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        connect()
        rule.onNodeWithContentDescription("Settings").performClick()
        // The first toggle turns whitelist off and the second turns it back on. Each restarts the
        // tunnel, so every pass waits for it to connect again.
        for (i in 1..2) {
            rule.onNode(isToggleable()).performClick()
            host.runServices()
            rule.waitUntil(5000) { ChimeraVpnService.connected }
        }
        val log = File(ChimeraConfig.logFile(rule.activity)).readLines()
        // Three starts: the first connect, then one per toggle, with whitelist true, false, true.
        assertEquals(listOf(true, false, true), log.filter { "starting" in it }.map { it.endsWith("whitelist true") })
        // The two starts in whitelist mode each try a VK refresh, and both fail without a sign-in.
        assertEquals(2, log.count { "refresh failed: not signed in to VK" in it })
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("wg: handshake done, connected", substring = true).assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        disconnect()
    }

    @Test
    fun configWithoutWGParamsFails() {
        // Started with no key, so the service finds no WG params, fails and stops itself.
        rule.activity.startVpn()
        host.runServices()
        assertEquals("Failed: no WG params in the config", ChimeraVpnService.status)
        assertFalse(host.vpnRunning)
    }
}
