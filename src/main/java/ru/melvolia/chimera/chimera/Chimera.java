package ru.melvolia.chimera.chimera;

import go.Seq;

/**
 * Static entry points into the native library. The private constructor and abstract modifier mean
 * the class is never instantiated.
 */
public abstract class Chimera {
	static {
    // Seq is touched first so its static setup has finished before _init() runs.
    Seq.touch();
    _init();
}
private Chimera() {}

private static native void	_init();

/**
 * Empty on purpose. Calling it forces this class's static initializer to run, and every wrapper
 * class in the package calls it from its own static block.
 */
public static void touch() {}

public static native void clearLogFile(String path);

public static native String	fetchTransportViaSOCKS5(String host, String port, String user, String pass, String dest, String endpoints, String options, long timeoutMS) throws Exception;

public static native KeyPair	generateKeyPair() throws Exception;

public static native void	initLogFile(String path);

public static native void	logFromSwift(String msg);

public static native ProxyTunnel	newProxyTunnel(String configJSON, PacketCallback cb) throws Exception;

public static native Tunnel	newTunnel(String configJSON, PacketCallback cb) throws Exception;

public static native WGTunnel	newWGTunnel(String config, PacketCallback cb) throws Exception;

/**
 * Same as newWGTunnel, but also hands the native side a refresher it can call back into.
 */
public static native WGTunnel	newWGTunnelWithRefresher(String config, PacketCallback cb, WGCredsRefresher refresher) throws Exception;

public static native String	readLogFile(String path, long nBytes);

public static native void	setUDPRelayFactory(UDPRelayFactory rf);

public static native void	validateWGTransport(String outerEndpoint, long timeoutMS) throws Exception;

/**
 * Wraps a native-side object identified by refnum. The constructor registers it with
 * Seq.trackGoRef, and incRefnum adds a reference each time it is handed back.
 */
private static final class proxyWGCredsRefresher implements Seq.Proxy, WGCredsRefresher {
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

proxyWGCredsRefresher(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

@Override public native String	refresh() throws Exception;

}

private static final class proxyUDPRelayFactory implements Seq.Proxy, UDPRelayFactory {
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

proxyUDPRelayFactory(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

@Override public native UDPRelay	dialUDP(String serverAddr, long timeoutMS) throws Exception;

}

private static final class proxyUDPRelay implements Seq.Proxy, UDPRelay {
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

proxyUDPRelay(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

@Override public native void	closeConn() throws Exception;

@Override public native byte[]	recvData(long timeoutMS) throws Exception;

@Override public native void	sendData(byte[] data) throws Exception;

}

private static final class proxyPacketCallback implements Seq.Proxy, PacketCallback {
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

proxyPacketCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

@Override public native void	onConnected();

@Override public native void	onDisconnected(String reason);

@Override public native void	onPacket(byte[] data);

}

}
