package ru.melvolia.chimera.chimera;

import go.Seq;

import java.util.Arrays;

/**
 * Four credential strings stored on the native side. Each getter and setter goes through native
 * code on every call.
 */
public final class VKTurnCreds implements Seq.Proxy {
	static { Chimera.touch(); }
	private final int refnum;
	
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
}

VKTurnCreds(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

public VKTurnCreds() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

public final native String	getPassword();

public final native String	getTurnURL();

public final native String	getURL();

public final native String	getUsername();

public final native void	setPassword(String v);

public final native void	setTurnURL(String v);

public final native void	setURL(String v);

public final native void	setUsername(String v);

/**
 * Compares URL, Username, Password and TurnURL by value, with two nulls counting as equal. refnum
 * is not compared.
 */
@Override public boolean equals(Object o) {
    if (o == null || !(o instanceof VKTurnCreds)) {
        return false;
    }
    VKTurnCreds that = (VKTurnCreds) o;
    boolean eq = true;
    eq = eq && (this.getURL() == null ? that.getURL() == null : this.getURL().equals(that.getURL()));
    eq = eq && (this.getUsername() == null ? that.getUsername() == null : this.getUsername().equals(that.getUsername()));
    eq = eq && (this.getPassword() == null ? that.getPassword() == null : this.getPassword().equals(that.getPassword()));
    eq = eq && (this.getTurnURL() == null ? that.getTurnURL() == null : this.getTurnURL().equals(that.getTurnURL()));
    return eq;
}

/**
 * Hashes the same four fields in the same order equals uses, so equal objects hash alike.
 */
@Override public int hashCode() {
    return Arrays.hashCode(new Object[] {getURL(), getUsername(), getPassword(), getTurnURL()});
}

/**
 * Each field is followed by a comma, so output ends ",}". A null field appears as, for example,
 * "URL:null,".
 */
@Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("VKTurnCreds").append("{");
    b.append("URL:").append(getURL()).append(",");
    b.append("Username:").append(getUsername()).append(",");
    b.append("Password:").append(getPassword()).append(",");
    b.append("TurnURL:").append(getTurnURL()).append(",");
    return b.append("}").toString();
}

private static native int __New();

}
