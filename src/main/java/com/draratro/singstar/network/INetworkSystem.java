/*
 * Declares a network transport that can send plain or timed packets, receive, handle raw incoming
 * bytes, connect, close, and report its address.
 */
package com.draratro.singstar.network;

import java.io.IOException;

public interface INetworkSystem
{
	boolean send(Packet packet)  throws Exception;
	boolean send(PacketTime packet)throws IOException;
	void receive() throws Exception;
	
	void handlePacket(int dataSize, byte[] data);

	void connect() throws IOException;
	void close();
	String getAddress();
}
