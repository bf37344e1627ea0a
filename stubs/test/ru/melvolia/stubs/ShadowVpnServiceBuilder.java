// Stand-in for the TUN device; see README.md, "Stand-ins".
package ru.melvolia.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder. The String forms of
 * addAddress and addRoute are accepted, and establish() answers one end of a connected Unix
 * socket pair; the other end, {@link #peer()}, is where a run writes packets in and reads them out.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	@RealObject private VpnService.Builder builder;
	private static volatile SocketChannel peer;

	/**
	 * Ignores both arguments, as addRoute does; Android throws IllegalArgumentException on invalid
	 * ones.
	 */
	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return builder;
	}

	/**
	 * Never null, unlike Android's, which returns null for an unprepared app.
	 */
	@Implementation
	protected ParcelFileDescriptor establish() throws Exception {
		Path dir = Files.createTempDirectory("tun");
		UnixDomainSocketAddress addr = UnixDomainSocketAddress.of(dir.resolve("tun.sock"));
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(addr)) {
			SocketChannel outside = SocketChannel.open(addr);
			SocketChannel inside = server.accept();
			Files.delete(addr.getPath());
			Files.delete(dir);
			peer = outside;
			return new Tun(inside, outside);
		}
	}

	/** The outside end of the last interface established. */
	public static SocketChannel peer() {
		return peer;
	}

	/** The app's end; closing it closes both ends, as a TUN device goes away with its descriptor. */
	private static final class Tun extends ParcelFileDescriptor {
		private final SocketChannel inside, outside;
		private final FileDescriptor fd;

		Tun(SocketChannel inside, SocketChannel outside) throws Exception {
			super((ParcelFileDescriptor) null);
			this.inside = inside;
			this.outside = outside;
			Method getFD = inside.getClass().getMethod("getFD");
			getFD.setAccessible(true);
			fd = (FileDescriptor) getFD.invoke(inside);
		}

		@Override public FileDescriptor getFileDescriptor() {
			return fd;
		}

		@Override public void close() throws IOException {
			outside.close();
			inside.close();
		}
	}
}
