package ru.melvolia.chimera.chimera;

/**
 * Passed to Chimera.newWGTunnelWithRefresher. refresh returns a String or throws.
 */
public interface WGCredsRefresher {
	String refresh() throws Exception;
	
}
