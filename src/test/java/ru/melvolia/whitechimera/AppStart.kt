package ru.melvolia.whitechimera

import android.app.Activity
import android.content.Intent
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
            val service = vpn ?: Robolectric.buildService(ChimeraVpnService::class.java).create().also { vpn = it }
            service.withIntent(intent).startCommand(0, 1)
            if (shadowOf(service.get()).isStoppedBySelf) {
                service.destroy()
                vpn = null
            }
        }
    }

    /** Answers the system's VPN consent dialog that the app opened. */
    fun answerVpnConsent(granted: Boolean) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Starts the activity that the app opened for a result. */
    fun <T : Activity> startForResult(type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type, shadowOf(activity).peekNextStartedActivityForResult().intent).setup()

    /** Hands the finished activity's result back to the app. */
    fun returnResult(started: ActivityController<out Activity>) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        val done = shadowOf(started.get())
        shadowOf(activity).receiveResult(asked.intent, done.resultCode, done.resultIntent ?: Intent())
        started.destroy()
    }

    override fun close() {
        vpn?.destroy()
        vk.close()
    }
}
