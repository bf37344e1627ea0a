// Stand-in for gomobile's runtime go.Seq; see README.md, "Stand-ins".
package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for gomobile's runtime (go.Seq), written from the binding's calls. The real one loads
 * the native library gojni and keeps Go objects alive while Java holds them; here it only counts
 * the references that Java holds, by refnum.
 */
public final class Seq {
	private Seq() {}

	/** Implemented by every Java wrapper of a Go object. */
	public interface Proxy {
		int incRefnum();
	}

	private static final Map<Integer, Integer> goRefs = new HashMap<>();

	public static void touch() {}

	public static synchronized void trackGoRef(int refnum, Object obj) {
		goRefs.merge(refnum, 1, Integer::sum);
	}

	public static synchronized void incGoRef(int refnum, Object obj) {
		goRefs.merge(refnum, 1, Integer::sum);
	}
}
