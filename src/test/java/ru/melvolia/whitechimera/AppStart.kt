package ru.melvolia.whitechimera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import ru.melvolia.stubs.VKServer

/**
 * The start: brings MainActivity up under Robolectric, with the stand-ins of stubs/ in place, and
 * prints what the screen shows. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // use closes the Host even if printing throws, so the service and the VK server are torn
        // down.
        Host(rule.activity).use { println(rule.onRoot().printToString()) }
    }
}

/**
 * The host's part of the launcher: starts the VK stand-in server and points the app's VK settings
 * at it, starts the services that the app asks for, and hands activity results back.
 */
class Host(private val activity: MainActivity) : AutoCloseable {
    val vk = VKServer()
    private var vpn: ServiceController<ChimeraVpnService>? = null
    val vpnRunning get() = vpn != null
    private var started: Intent? = null

    /**
     * Set as soon as a Host exists, so every later VK call in the app goes to vk's address.
     */
    init {
        VKAuth.oauthBase = vk.base()
        VKCallExtractor.apiBase = vk.base()
        VKCallExtractor.callsBase = vk.base()
    }

    /** Starts each service intent that the app sent, in order; a service that stops itself ends. */
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            // One controller is kept while the service lives, so a later intent such as disconnect
            // reaches the same instance. It is built on the first intent.
            val service = vpn ?: Robolectric.buildService(ChimeraVpnService::class.java).create().also { vpn = it }
            service.withIntent(intent).startCommand(0, 1)
            // A service that stopped itself is destroyed and forgotten. The next intent then
            // builds a fresh one, and vpnRunning turns false.
            if (shadowOf(service.get()).isStoppedBySelf) {
                service.destroy()
                vpn = null
            }
        }
    }

    /** The next activity that the app started for a result and that matches, past the others. */
    private fun nextAsked(matches: (Intent) -> Boolean): Intent =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { matches(it.intent) }.intent

    /** Answers the system's VPN consent dialog that the app opened. */
    fun answerVpnConsent(granted: Boolean) {
        // Permission requests are skipped, so the intent answered is the consent one.
        val asked = nextAsked { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        // After a grant VpnService.prepare answers null, as it does once consent has been given.
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Starts the activity that the app opened for a result. */
    fun <T : Activity> startForResult(type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type, nextAsked { it.component?.className == type.name }.also { started = it }).setup()

    /** Hands the finished activity's result back to the app. */
    fun returnResult(done: ActivityController<out Activity>) {
        val result = shadowOf(done.get())
        // A missing result intent is sent back as an empty Intent.
        shadowOf(activity).receiveResult(started, result.resultCode, result.resultIntent ?: Intent())
        done.destroy()
    }

    override fun close() {
        vpn?.destroy()
        vk.close()
    }
}
