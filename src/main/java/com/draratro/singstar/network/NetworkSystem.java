package com.draratro.singstar.network;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This is the class which sends packets on the network using the Socket Interface class , It also parses a recieved packet and extracts
 * the single packets from it and asks the handler to handle each packet
 * 
 * @see SocketInterfaceUDP 
 **/

public class NetworkSystem implements INetworkSystem {
	private GameStateCallback gameStateCallback;
	private final int   GAME_STATE = 1;
	private final int   MIC_COLOUR = 2;
	private SocketInterfaceUDP mSocketInterface;
	private Handler     receiveHandler;
	private final int   RTT = 3;
	private boolean     firstPacket = true;

	private String      address;

	/**
	 * Constructor
	 * 
	 * @param networkCallback
	 *            , callback in which we get time at which the package is received
	 * @param addr
	 *            , the address of the server
	 * @param udp
	 *            , the udp port to be used
	 * @param tcp
	 *            , the tcp port to be used
	 * @param handler
	 *            , the handler which receives the parsed packets
	 **/
	public NetworkSystem(NetworkLatencyCallback networkCallback,
			String addr, int udp, int tcp, Handler handler) {
		address = addr;
		mSocketInterface = new SocketInterfaceUDP(networkCallback, this, addr,
				udp, tcp);
		receiveHandler = handler;
	}

	@Override
	public void connect() throws IOException {
		mSocketInterface.connect();
	}

	public long getTotalBytesSentOnNetwork() {
		return mSocketInterface.getTotalBytesSentOnNetwork();
	}

	public void resetTotalBytesOnTheNetwork() {
		mSocketInterface.resetTotalBytesSentOnNetwork();
	}

	/**
	 * To send a PacketTime
	 * 
	 * @return , true when send is over
	 * @exception , thrown
	 *                if exception occurs during sending the packet
	 * @see PacketTime
	 **/
	@Override
	public boolean send(PacketTime packet) throws IOException {
		mSocketInterface.send(packet);
		return true;
	}

	/**
	 * To send an ordinary packet
	 * 
	 * @return , true when send is over
	 * @exception , thrown
	 *                if exception occurs during sending the packet
	 **/
	@Override
	public boolean send(Packet packet) throws Exception {
		mSocketInterface.send(packet);
		return true;
	}

	/**
	 * To get the destination address to which packets are send.
	 **/
	@Override
	public String getAddress() {
		return address;
	}

	/**
	 * To receive a packet from the server
	 * 
	 * @see SocketInterfaceUDP
	 * @exception , thrown
	 *                if any exception occurs during receipt of the packet
	 **/
	@Override
	public void receive() throws Exception {
		mSocketInterface.receive();
	}

	/**
	 * To close the connection to the server
	 * 
	 * @see SocketInterfaceUDP
	 **/
	@Override
	public void close() {
		mSocketInterface.close();
	}

	/**
	 * This function is called on reception of packet to handle the packet
	 * 
	 * @param dataSize
	 *            , the size of data recieved
	 * @param byteData
	 *            , the data recieved
	 * @see Handler
	 */
	@Override
	public void handlePacket(int dataSize, byte[] byteData) {
		// The wrap limits reading to the first dataSize bytes, so any bytes past dataSize in
		// byteData are ignored. ByteBuffer reads big-endian by default, which matches the header
		// order written by Packet.SerialiseHeader.
		ByteBuffer byteBuffer = ByteBuffer.wrap(byteData, 0, dataSize);
		int byteArrayOffset = 0;
		int packetSize;
		int packetID;
		// The header read here is two ints, size then id, so 4 * 2 = 8 bytes. SizeOf(0) only
		// selects the int overload; the value is not used.
		final int sizeAndIdLength = Packet.SizeOf(0) * 2;
		// One received buffer may hold several packets back to back. Each pass consumes exactly
		// one of them.
		while (byteArrayOffset < dataSize) {
			// A tail shorter than 8 bytes cannot hold a header, so it is dropped.
			if (byteBuffer.remaining() < sizeAndIdLength) {
				break;
			}
			// mark the position so that we can put it back after reading
			// the size and id, as the copied packet includes its header
			((Buffer) byteBuffer).mark();
			packetSize = byteBuffer.getInt();
			packetID = byteBuffer.getInt();
			((Buffer) byteBuffer).reset();

			// the packet must hold its own header and fit in the received data
			if (packetSize < sizeAndIdLength || packetSize > byteBuffer.remaining()) {
				break;
			}

			// now copy into an array of exactly the packet size
			byte[] packet = new byte[packetSize];
			byteBuffer.get(packet, 0, packetSize);
			ByteBuffer packetBuffer = ByteBuffer.wrap(packet, 0,
					packet.length);
			// The offset advances by packetSize, the same amount the get above moved the buffer
			// position, so the loop test and the buffer stay in step.
			byteArrayOffset += packetSize;
			// handleMessage is called directly, so each packet is handled synchronously on the
			// receiving thread and not posted to the handler's queue. The packet's own buffer
			// starts at its size field.
			receiveHandler
					.handleMessage(Message.obtain(receiveHandler, packetID,
							packetBuffer));
		}
	}
}
