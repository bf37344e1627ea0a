package ru.melvolia.chimera.chimera;

/**
 * Installed through Chimera.setUDPRelayFactory. Each dialUDP call returns a relay for serverAddr
 * or throws.
 */
public interface UDPRelayFactory {
	UDPRelay dialUDP(String serverAddr, long timeoutMS) throws Exception;
	
}
