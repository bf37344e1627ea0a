package go.chimera.gojni;

public final class R {
	private R() {}
}
