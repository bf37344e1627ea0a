package ru.melvolia.chimera.chimera;

import go.Seq;

import java.util.Arrays;

public final class ProxyTunnel implements Seq.Proxy {
	static { Chimera.touch(); }
	private final int refnum;

	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

/**
 * Creates the native tunnel from configJSON. Unlike Chimera.newProxyTunnel, this constructor
 * declares no checked exception.
 */
public ProxyTunnel(String configJSON, PacketCallback cb) { this.refnum = __NewProxyTunnel(configJSON, cb); Seq.trackGoRef(refnum, this); }

ProxyTunnel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

public native String	assignedIP();

public native String	assignedIP6();

public native void	connect() throws Exception;

public native void	forceReconnect(String reason);

public native String	gateway6();

public native String	prefixLen6();

public native void	sendPacket(byte[] data) throws Exception;

public native void	start();

public native void	stop();

/**
 * There are no fields to compare, so every ProxyTunnel equals every other one and all share one
 * hash code.
 */
@Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ProxyTunnel)) {
        return false;
    }
    ProxyTunnel that = (ProxyTunnel) o;
    boolean eq = true;
    return eq;
}

@Override public int hashCode() {
    return Arrays.hashCode(new Object[] {});
}

@Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ProxyTunnel").append("{");
    return b.append("}").toString();
}

private static native int __NewProxyTunnel(String configJSON, PacketCallback cb);

}
