package ru.melvolia.chimera.chimera;

/**
 * Supplied by the caller to tunnel constructors to receive connection events and packets.
 */
public interface PacketCallback {
	void onConnected();
	
	void onDisconnected(String p0);
	
	void onPacket(byte[] p0);
	
}
