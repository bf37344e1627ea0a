package ru.melvolia.chimera.chimera;

import go.Seq;

import java.util.Arrays;

/**
 * Key pair whose fields live on the native side. Every getter and setter crosses into native code,
 * so nothing is cached in Java.
 */
public final class KeyPair implements Seq.Proxy {
	static { Chimera.touch(); }
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

KeyPair(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

/**
 * Allocates a new native object. The package-private constructor adopts an existing refnum
 * instead.
 */
public KeyPair() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

public final native String	getPrivateKey();

public final native String	getPublicKey();

public final native void	setPrivateKey(String v);

public final native void	setPublicKey(String v);

/**
 * Compares key strings, not refnum, so two native objects with equal keys are equal. Values are
 * read per call, so setting a key changes the hash.
 */
@Override public boolean equals(Object o) {
    if (o == null || !(o instanceof KeyPair)) {
        return false;
    }
    KeyPair that = (KeyPair) o;
    boolean eq = true;
    eq = eq && (this.getPublicKey() == null ? that.getPublicKey() == null : this.getPublicKey().equals(that.getPublicKey()));
    eq = eq && (this.getPrivateKey() == null ? that.getPrivateKey() == null : this.getPrivateKey().equals(that.getPrivateKey()));
    return eq;
}

@Override public int hashCode() {
    return Arrays.hashCode(new Object[] {getPublicKey(), getPrivateKey()});
}

@Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("KeyPair").append("{");
    b.append("PublicKey:").append(getPublicKey()).append(",");
    b.append("PrivateKey:").append(getPrivateKey()).append(",");
    return b.append("}").toString();
}

private static native int __New();

}
