// Stand-in for gojni's WireGuard tunnel engine; see README.md, "Stand-ins".
package ru.melvolia.stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import ru.melvolia.chimera.chimera.PacketCallback;
import ru.melvolia.chimera.chimera.WGCredsRefresher;
import ru.melvolia.chimera.chimera.WGTunnel;

/**
 * Stand-in for gojni's WireGuard tunnel engine (a Robolectric shadow of WGTunnel's natives). The
 * engine is not rebuilt: it logs what it does into the config's log file, reports connected after
 * start (asking the refresher for creds first when whitelist mode has none), answers the
 * interface address from its config, and hands each packet it is sent back through onPacket.
 */
@Implements(WGTunnel.class)
public class ShadowWGTunnel {
	private JSONObject config;
	private PacketCallback callback;
	private WGCredsRefresher refresher;
	private volatile boolean running;

	void init(JSONObject config, PacketCallback callback, WGCredsRefresher refresher) {
		this.config = config;
		this.callback = callback;
		this.refresher = refresher;
	}

	private void log(String line) {
		ShadowChimera.log(config.optString("LogFile"), "wg: " + line);
	}

	@Implementation
	protected String assignedIP() {
		return config.optString("Address");
	}

	@Implementation
	protected void start() {
		running = true;
		new Thread(() -> {
			log("starting, peer " + config.optString("Endpoint") + ", whitelist " + config.optBoolean("WhitelistMode"));
			JSONArray creds = config.optJSONArray("VKCreds");
			if (config.optBoolean("WhitelistMode") && (creds == null || creds.length() == 0) && refresher != null) {
				try {
					log("VK creds refreshed, turn " + new JSONObject(refresher.refresh()).optString("TurnURL"));
				} catch (Exception e) {
					log("VK creds refresh failed: " + e.getMessage());
				}
			}
			if (running) {
				log("handshake done, connected");
				callback.onConnected();
			}
		}, "wg-engine").start();
	}

	@Implementation
	protected void sendPacket(byte[] data) {
		if (running) callback.onPacket(data);
	}

	@Implementation
	protected void stop() {
		running = false;
		log("stopped");
	}
}
