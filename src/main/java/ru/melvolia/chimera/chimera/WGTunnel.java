package ru.melvolia.chimera.chimera;

import go.Seq;

/**
 * Native WireGuard tunnel handle, returned by Chimera.newWGTunnel and newWGTunnelWithRefresher.
 * All state stays on the native side, and Java keeps only refnum.
 */
public final class WGTunnel implements Seq.Proxy {
	static { Chimera.touch(); }
	private final int refnum;

	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

WGTunnel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

/** The interface address from the config, as "address/prefix". */
public native String	assignedIP();

public native void	sendPacket(byte[] data) throws Exception;

public native void	start();

public native void	stop();

}
