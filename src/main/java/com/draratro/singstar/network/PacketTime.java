package com.draratro.singstar.network;

import com.draratro.singstar.audio.AudioPacket;

/**
 * class to support latency messages, contains packet , timestamp and time for
 * read
 **/
public final class PacketTime {
	public AudioPacket  packet;
	public long         timestamp;
	public long         timeForRead;

	public PacketTime(AudioPacket packet, long timestamp, long timeForRead) {
		// The timestamp is in milliseconds from System.currentTimeMillis, because
		// SocketInterfaceUDP subtracts it from that clock.
		this.packet = packet;
		this.timestamp = timestamp;
		this.timeForRead = timeForRead;
	}

	public final void recycle() {
		// A PacketTime without an audio packet can be recycled without error.
		if (packet != null)
			packet.recycle();
	}

}
