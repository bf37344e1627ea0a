// Stand-in for the native library gojni (package-level calls); see README.md, "Stand-ins".
package ru.melvolia.stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import ru.melvolia.chimera.chimera.Chimera;
import ru.melvolia.chimera.chimera.PacketCallback;
import ru.melvolia.chimera.chimera.WGCredsRefresher;
import ru.melvolia.chimera.chimera.WGTunnel;

/**
 * Stand-in for the native library gojni's package-level calls: a Robolectric shadow of the
 * natives of Chimera that the app calls. The log file calls do real file work; the WG tunnels
 * it makes are run by ShadowWGTunnel.
 */
@Implements(Chimera.class)
public class ShadowChimera {
	private static final AtomicInteger refnums = new AtomicInteger(1);

	/**
	 * Empty here; the real gojni init runs Go package setup.
	 */
	@Implementation
	protected static void _init() {}

	@Implementation
	protected static void initLogFile(String path) {
		log(path, "log file opened");
	}

	/** The last nBytes of the file, or "" when there is none. */
	@Implementation
	protected static String readLogFile(String path, long nBytes) {
		File file = new File(path);
		if (!file.exists()) return "";
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			long start = Math.max(0, f.length() - nBytes);
			byte[] buf = new byte[(int) (f.length() - start)];
			f.seek(start);
			f.readFully(buf);
			return new String(buf, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Implementation
	protected static WGTunnel newWGTunnel(String config, PacketCallback cb) throws Exception {
		return newWGTunnelWithRefresher(config, cb, null);
	}

	@Implementation
	protected static WGTunnel newWGTunnelWithRefresher(String config, PacketCallback cb, WGCredsRefresher refresher) throws Exception {
		// Refnums come from a Java counter; no Go object stands behind them.
		WGTunnel tunnel = ReflectionHelpers.callConstructor(WGTunnel.class, ClassParameter.from(int.class, refnums.getAndIncrement()));
		ShadowWGTunnel shadow = Shadow.extract(tunnel);
		shadow.init(new JSONObject(config), cb, refresher);
		return tunnel;
	}

	static synchronized void log(String path, String line) {
		try (FileWriter w = new FileWriter(path, true)) {
			w.write(line + "\n");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
