/*
 * Builds a header-only packet with zero payload size that carries the given sequence id in its
 * header.
 */
package com.draratro.singstar.network;

public class AckPacket extends Packet
{
	public AckPacket(int sequenceId)
	{
		mData = Allocate(0);
		mData = SerialiseHeader(PACKET_ID_ACK, 0, sequenceId, mData);
	}
}
