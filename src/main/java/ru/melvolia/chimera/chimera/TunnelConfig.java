package ru.melvolia.chimera.chimera;

import go.Seq;

import java.util.Arrays;

/**
 * Settings stored on the native side. Each accessor reads or writes the native value directly, so
 * two wrappers sharing a refnum see each other's changes.
 */
public final class TunnelConfig implements Seq.Proxy {
	static { Chimera.touch(); }
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

TunnelConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

public TunnelConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

public final native String	getLogFile();

public final native String	getPSK();

public final native String	getPrivateKeyB64();

public final native String	getServer();

public final native String	getShortID();

public final native String	getTargetSNI();

public final native String	getTransportMode();

public final native String	getVKRelayAddr();

public final native void	setLogFile(String v);

public final native void	setPSK(String v);

public final native void	setPrivateKeyB64(String v);

public final native void	setServer(String v);

public final native void	setShortID(String v);

public final native void	setTargetSNI(String v);

public final native void	setTransportMode(String v);

public final native void	setVKRelayAddr(String v);

/**
 * Compares all eight settings by value, with two nulls counting as equal. refnum is not compared.
 */
@Override public boolean equals(Object o) {
    if (o == null || !(o instanceof TunnelConfig)) {
        return false;
    }
    TunnelConfig that = (TunnelConfig) o;
    boolean eq = true;
    eq = eq && (this.getServer() == null ? that.getServer() == null : this.getServer().equals(that.getServer()));
    eq = eq && (this.getTargetSNI() == null ? that.getTargetSNI() == null : this.getTargetSNI().equals(that.getTargetSNI()));
    eq = eq && (this.getShortID() == null ? that.getShortID() == null : this.getShortID().equals(that.getShortID()));
    eq = eq && (this.getPSK() == null ? that.getPSK() == null : this.getPSK().equals(that.getPSK()));
    eq = eq && (this.getPrivateKeyB64() == null ? that.getPrivateKeyB64() == null : this.getPrivateKeyB64().equals(that.getPrivateKeyB64()));
    eq = eq && (this.getTransportMode() == null ? that.getTransportMode() == null : this.getTransportMode().equals(that.getTransportMode()));
    eq = eq && (this.getVKRelayAddr() == null ? that.getVKRelayAddr() == null : this.getVKRelayAddr().equals(that.getVKRelayAddr()));
    eq = eq && (this.getLogFile() == null ? that.getLogFile() == null : this.getLogFile().equals(that.getLogFile()));
    return eq;
}

@Override public int hashCode() {
    // Hashes the same eight fields in the same order equals uses, so equal configs hash alike.
    return Arrays.hashCode(new Object[] {getServer(), getTargetSNI(), getShortID(), getPSK(), getPrivateKeyB64(), getTransportMode(), getVKRelayAddr(), getLogFile()});
}

/**
 * Every setting is followed by a comma, so output ends ",}". A null field appears as, for example,
 * "PSK:null,".
 */
@Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("TunnelConfig").append("{");
    b.append("Server:").append(getServer()).append(",");
    b.append("TargetSNI:").append(getTargetSNI()).append(",");
    b.append("ShortID:").append(getShortID()).append(",");
    b.append("PSK:").append(getPSK()).append(",");
    b.append("PrivateKeyB64:").append(getPrivateKeyB64()).append(",");
    b.append("TransportMode:").append(getTransportMode()).append(",");
    b.append("VKRelayAddr:").append(getVKRelayAddr()).append(",");
    b.append("LogFile:").append(getLogFile()).append(",");
    return b.append("}").toString();
}

private static native int __New();

}
