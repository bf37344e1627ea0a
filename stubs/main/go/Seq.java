// Stand-in for gomobile's runtime go.Seq; see README.md, "Stand-ins".
package go;

/**
 * Stand-in for gomobile's runtime (go.Seq), written from the binding's calls. The real one loads
 * the native library gojni and keeps Go objects alive while Java holds them; here there is no Go
 * side to keep alive, so the reference calls do nothing.
 */
public final class Seq {
	private Seq() {}

	/** Implemented by every Java wrapper of a Go object. */
	public interface Proxy {
		int incRefnum();
	}

	public static void touch() {}

	public static void trackGoRef(int refnum, Object obj) {}

	public static void incGoRef(int refnum, Object obj) {}
}
