package ru.melvolia.chimera.chimera;

/**
 * Returned by UDPRelayFactory.dialUDP. Data passes as byte arrays, and recvData takes a timeout in
 * milliseconds.
 */
public interface UDPRelay {
	void closeConn() throws Exception;
	
	byte[] recvData(long timeoutMS) throws Exception;
	
	void sendData(byte[] data) throws Exception;
	
}
