/*
 * Builds a header-only packet with zero payload size, using the disconnect id.
 */
package com.draratro.singstar.network;

public class DisconnectPacket extends Packet
{
	public DisconnectPacket()
	{
		mData = Allocate(0);
		mData = SetHeader(PACKET_ID_DISCONNECT, 0, mData);
	}
}
