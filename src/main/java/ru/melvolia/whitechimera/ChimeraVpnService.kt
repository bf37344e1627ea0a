package ru.melvolia.whitechimera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import ru.melvolia.chimera.chimera.Chimera
import ru.melvolia.chimera.chimera.PacketCallback
import ru.melvolia.chimera.chimera.WGCredsRefresher
import ru.melvolia.chimera.chimera.WGTunnel
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * The VPN: runs the binding's WireGuard tunnel and moves packets between it and the interface.
 * Started with [ACTION_CONNECT] and [ACTION_DISCONNECT]; the screens read the companion state.
 */
class ChimeraVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "ru.melvolia.whitechimera.CONNECT"
        const val ACTION_DISCONNECT = "ru.melvolia.whitechimera.DISCONNECT"
        private const val CHANNEL = "vpn"

        @Volatile var status = "Disconnected"
            private set
        @Volatile var connected = false
            private set
        @Volatile var bytesIn = 0L
            private set
        @Volatile var bytesOut = 0L
            private set
        @Volatile var onStatusChange: ((String, Boolean) -> Unit)? = null

        private fun report(s: String, c: Boolean) {
            status = s
            connected = c
            onStatusChange?.invoke(s, c)
        }
    }

    private var tunnel: WGTunnel? = null
    private var tun: ParcelFileDescriptor? = null
    private var tunOut: FileOutputStream? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> disconnect()
        }
        return START_NOT_STICKY
    }

    private fun connect() {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("White Chimera")
            .build())
        bytesIn = 0
        bytesOut = 0
        report("Connecting…", false)
        try {
            val cfg = ChimeraConfig.load(this)
            check(cfg.hasWGStaticParams) { "no WG params in the config" }
            Chimera.initLogFile(ChimeraConfig.logFile(this))
            val json = tunnelConfig(cfg).toString()
            val t = if (cfg.whitelistMode) Chimera.newWGTunnelWithRefresher(json, callback, refresher)
            else Chimera.newWGTunnel(json, callback)
            tunnel = t
            t.start()
        } catch (e: Exception) {
            shutDown("Failed: ${e.message}")
        }
    }

    private fun disconnect() = shutDown("Disconnected")

    private fun shutDown(newStatus: String) {
        tunnel?.stop()
        tunnel = null
        tun?.close()
        tun = null
        tunOut = null
        report(newStatus, false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun tunnelConfig(cfg: ChimeraConfig) = JSONObject()
        .put("PrivateKey", cfg.privateKey)
        .put("Address", cfg.address)
        .put("PeerPublicKey", cfg.peerPublicKey)
        .put("Endpoint", cfg.endpoint)
        .put("LogFile", ChimeraConfig.logFile(this))
        .put("WhitelistMode", cfg.whitelistMode)
        .put("VKCreds", JSONArray(cfg.vkCreds.map { credsJson(it) }))

    /** One VK creds entry under the binding's VKTurnCreds field names. */
    private fun credsJson(c: VKTurnCreds) =
        JSONObject().put("URL", c.link).put("Username", c.user).put("Password", c.pass).put("TurnURL", c.turn)

    /** Gets fresh VK creds with the cached token; a captcha can't be solved here, so it fails. */
    private val refresher = WGCredsRefresher {
        val token = VKAuth.cachedToken(this) ?: throw Exception("not signed in to VK")
        val creds = runBlocking {
            VKCallExtractor(token) { throw Exception("captcha required, refresh VK creds in Settings") }.extract()
        }
        val c = ChimeraConfig.load(this)
        c.vkCreds = listOf(VKTurnCreds("client://self", creds.username, creds.password, creds.turnURL))
        c.save(this)
        credsJson(c.vkCreds[0]).toString()
    }

    private val callback = object : PacketCallback {
        override fun onConnected() {
            val t = tunnel ?: return
            val addr = t.assignedIP().split('/')
            val fd = Builder()
                .setSession("White Chimera")
                .addAddress(addr[0], addr.getOrNull(1)?.toIntOrNull() ?: 32)
                .addRoute("0.0.0.0", 0)
                .establish()
            if (fd == null) {
                shutDown("Failed: VPN interface not established")
                return
            }
            tun = fd
            tunOut = FileOutputStream(fd.fileDescriptor)
            thread(isDaemon = true, name = "tun-reader") {
                val input = FileInputStream(fd.fileDescriptor)
                val buf = ByteArray(65535)
                try {
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        t.sendPacket(buf.copyOf(n))
                        bytesOut += n
                    }
                } catch (e: Exception) {
                    // The interface was closed.
                }
            }
            report("Connected", true)
        }

        override fun onDisconnected(reason: String) {
            report(reason, false)
        }

        override fun onPacket(data: ByteArray) {
            val out = tunOut ?: return
            synchronized(out) { out.write(data) }
            bytesIn += data.size
        }
    }
}
