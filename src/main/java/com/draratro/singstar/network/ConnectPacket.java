package com.draratro.singstar.network;

public class ConnectPacket extends Packet
{
	// Connect Packet
	//
	//  4 Bytes  - Packet size
	//  4 Bytes  - Device Id string size
	//  n Bytes  - Device id string in ASCII
	//  4 Bytes  - Version of RUDP supported

	public ConnectPacket(int version, boolean isRUDP, String connectId)
	{
		super(isRUDP);

		byte[] id = connectId.getBytes();
		// Payload is the id length, the id bytes and the version. With 4-byte ints, a 5-byte id
		// gives 13.
		int size = SizeOf(version) + id.length;
		size += SizeOf(size);

		mData = Allocate(size);
		mData = SetHeader(PACKET_ID_CONNECT, size, mData);
		mData.putInt(id.length);
		mData.put(id);
		mData.putInt(version);
	}
}
