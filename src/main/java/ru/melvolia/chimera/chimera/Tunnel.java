package ru.melvolia.chimera.chimera;

import go.Seq;

import java.util.Arrays;

/**
 * Native tunnel handle. All state stays on the native side, and Java keeps only refnum.
 */
public final class Tunnel implements Seq.Proxy {
	static { Chimera.touch(); }
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

/**
 * Creates the native tunnel from configJSON. Unlike Chimera.newTunnel, this constructor declares
 * no checked exception.
 */
public Tunnel(String configJSON, PacketCallback cb) { this.refnum = __NewTunnel(configJSON, cb); Seq.trackGoRef(refnum, this); }

Tunnel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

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
 * There are no fields to compare, so every Tunnel equals every other one and all share one hash
 * code.
 */
@Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Tunnel)) {
        return false;
    }
    Tunnel that = (Tunnel) o;
    boolean eq = true;
    return eq;
}

@Override public int hashCode() {
    return Arrays.hashCode(new Object[] {});
}

@Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Tunnel").append("{");
    return b.append("}").toString();
}

private static native int __NewTunnel(String configJSON, PacketCallback cb);

}
