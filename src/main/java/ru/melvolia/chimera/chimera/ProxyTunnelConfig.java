package ru.melvolia.chimera.chimera;

import go.Seq;

import java.util.Arrays;

/**
 * Settings stored on the native side. Each accessor reads or writes the native value directly, so
 * two wrappers sharing a refnum see each other's changes.
 */
public final class ProxyTunnelConfig implements Seq.Proxy {
	static { Chimera.touch(); }
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

ProxyTunnelConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

public ProxyTunnelConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

public final native String	getALPN();

public final native String	getLogFile();

public final native long	getMTU();

public final native String	getPassword();

public final native String	getSNI();

public final native String	getServer();

public final native String	getUsername();

public final native String	getVKRelayAddr();

public final native boolean	getWhitelistMode();

public final native void	setALPN(String v);

public final native void	setLogFile(String v);

public final native void	setMTU(long v);

public final native void	setPassword(String v);

public final native void	setSNI(String v);

public final native void	setServer(String v);

public final native void	setUsername(String v);

public final native void	setVKRelayAddr(String v);

public final native void	setWhitelistMode(boolean v);

/**
 * Compares all nine settings by value, with two nulls counting as equal. refnum is not compared.
 */
@Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ProxyTunnelConfig)) {
        return false;
    }
    ProxyTunnelConfig that = (ProxyTunnelConfig) o;
    boolean eq = true;
    eq = eq && (this.getServer() == null ? that.getServer() == null : this.getServer().equals(that.getServer()));
    eq = eq && (this.getSNI() == null ? that.getSNI() == null : this.getSNI().equals(that.getSNI()));
    eq = eq && (this.getALPN() == null ? that.getALPN() == null : this.getALPN().equals(that.getALPN()));
    eq = eq && (this.getUsername() == null ? that.getUsername() == null : this.getUsername().equals(that.getUsername()));
    eq = eq && (this.getPassword() == null ? that.getPassword() == null : this.getPassword().equals(that.getPassword()));
    eq = eq && (this.getMTU() == that.getMTU());
    eq = eq && (this.getLogFile() == null ? that.getLogFile() == null : this.getLogFile().equals(that.getLogFile()));
    eq = eq && (this.getWhitelistMode() == that.getWhitelistMode());
    eq = eq && (this.getVKRelayAddr() == null ? that.getVKRelayAddr() == null : this.getVKRelayAddr().equals(that.getVKRelayAddr()));
    return eq;
}

@Override public int hashCode() {
    // MTU and WhitelistMode are autoboxed to Long and Boolean. The hash depends on the order
    // listed here, so keep it matching equals.
    return Arrays.hashCode(new Object[] {getServer(), getSNI(), getALPN(), getUsername(), getPassword(), getMTU(), getLogFile(), getWhitelistMode(), getVKRelayAddr()});
}

/**
 * Every setting is followed by a comma, so output ends ",}". StringBuilder.append(null) writes
 * "null", giving e.g. "Server:null,".
 */
@Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ProxyTunnelConfig").append("{");
    b.append("Server:").append(getServer()).append(",");
    b.append("SNI:").append(getSNI()).append(",");
    b.append("ALPN:").append(getALPN()).append(",");
    b.append("Username:").append(getUsername()).append(",");
    b.append("Password:").append(getPassword()).append(",");
    b.append("MTU:").append(getMTU()).append(",");
    b.append("LogFile:").append(getLogFile()).append(",");
    b.append("WhitelistMode:").append(getWhitelistMode()).append(",");
    b.append("VKRelayAddr:").append(getVKRelayAddr()).append(",");
    return b.append("}").toString();
}

private static native int __New();

}
