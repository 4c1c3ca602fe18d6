package com.draratro.singstar.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents a packet.
 **/
public abstract class Packet {
	// packet types
	public static final int PACKET_ID                     = 4;
	/**
	 * These are byte offsets into mData, used by getId and getSize.
	 */
	public static final int PACKET_SIZE                   = 0;

	public static final int PACKET_ID_CONNECT             = 0;
	public static final int PACKET_ID_DISCONNECT          = 1;
	public static final int PACKET_ID_RTT                 = 2;
	public static final int PACKET_ID_ACK                 = 3;
	public static final int PACKET_CONNECTION_CHALLENGE   = 4;
	public static final int PACKET_CONNECTION_CODE        = 5;
	public static final int PACKET_CONNECTION_SUCCESSFUL  = 6;
	public static final int PACKET_ERROR                  = 7;
	public static final int PACKET_ID_AUDIO               = 256;
	public static final int PACKET_ID_MIC_SET             = 257;
	public static final int PACKET_ID_TIME_SYNC           = 258;
	public static final int PACKET_ID_PERFORMANCE         = 259;
	public static final int PACKET_ID_STATE_SELECTION     = 260;
	public static final int PACKET_ID_PEERS_STATE         = 261;
	public static final int PACKET_ID_CATALOGUE_REFRESH   = 262;
	public static final int PACKET_ID_PLAYLIST_REFRESH    = 263;
	public static final int PACKET_MIC_STATE              = 264;
	public static final int PACKET_CURRENT_PLAYLIST       = 265;
	public static final int PACKET_TELEMETRY              = 266;
	public static final int PACKET_SESSION                = 267;
    
	/** 
	 * The size of the packet header. packet header consists of
	 * size(4 bytes), id(4 bytes ),sequence(4 bytes).
	 */
	public static final int PACKET_HEADER_SIZE            = 4 + 4 + 4;


	/**
	 * A packet keeps -5 until setPacketId is called.
	 */
	protected int           mPacketId                     = -5;
	protected ByteBuffer    mData;
	private boolean         mReliable;
	
	   // Packet Sequence Number
    private static int      mSequence                  = 0;


	/**
	 * Constructor, default is a non reliable packet.
	 **/
	public Packet() {
		mReliable = false;
	}
	
	/**
	 * Constructor 
	 * @param isReliable, true when a packet is reliable.
	 **/
	public Packet(boolean isReliable) {
		mReliable = isReliable;
	}
	
	/**
	 * A inline function to take into account the size of the values of the packet.
	 * @param data, byte value for which size needs to be taken into account
	 **/
	public static int SizeOf(byte data) {return 1;}

	/**
	 * A inline function to take into account the size of the values of the packet.
	 * @param data, short value for which size needs to be taken into account
	 **/
	public static int SizeOf(short data) {return 2;}
	
	/**
	 * A inline function to take into account the size of the values of the packet.
	 * @param data, int value for which size needs to be taken into account
	 **/
	public static int SizeOf(int data) {return Integer.SIZE/8;}
	
	/**
	 * A inline function to take into account the size of the values of the packet.
	 * @param data, long value for which size needs to be taken into account
	 **/
	public static int SizeOf(long data) {return 8;} 
	
	/**
	 * A inline function to take into account the size of the values of the packet.
	 * @param data, char value for which size needs to be taken into account
	 **/
	public static int SizeOf(char data) {return 1;} 

	/**
	 * To return the size of the string 
	 * @param data, string for which size needs to be tested
	 **/
	public static int SizeOf(String data) {return data.length();}
	
	/**
	 *	Allocate a buffer for a packet. 
	 *	This creats a buffer that is PACKET_HEADER_SIZE larger
	 *	so that header can be set
    **/
	public static ByteBuffer Allocate(int bufferSize) {
		// For example, Allocate(20) returns a 32-byte buffer, with the header and payload sharing
		// one backing array.
		ByteBuffer temp = ByteBuffer.allocate(bufferSize+PACKET_HEADER_SIZE);
    	temp.order(ByteOrder.BIG_ENDIAN);
        return temp;		
	}
	
	public void setPacketId(int id)
	{
		mPacketId = id;
	}
	
	public int getPacketId()
	{
		return mPacketId;
	}

	/**
	 *	Set the packet header id. 
	 *	Should be called before sending a buffer.
    **/
	public static ByteBuffer SetHeader(int id, int size, ByteBuffer data) 
	{
		// The sequence counter is static, so every Packet type shares it. The first header gets 0,
		// the next 1, and so on.
		ByteBuffer temp = SerialiseHeader(id, size, mSequence, data);
		mSequence++;
		return temp;
	}

	/**
	 *	Serialise a packet header.	
	 *	Incrementing the sequence is the responsibility of the caller.
	 */
	public static ByteBuffer SerialiseHeader(int id, int size, int sequenceId, ByteBuffer data){
		// The ints are written at the buffer's current position, which advances by 12. The caller
		// must position the buffer where the header belongs, for example 0 on a fresh buffer from
		// Allocate.
		data.order(ByteOrder.BIG_ENDIAN);
		data.putInt(size);
		data.putInt(id);
		data.putInt(sequenceId);
		return data;
	}
	
	/**
	 * To know whether packet is reliable.
	 * @return true, when packet is reliable.
	 **/
	public boolean isReliable(){
		return mReliable;
	};

	/**
	 * To get he size of the packet.
	 * @see header of the packet 
	 * @return size 
	 **/
	public int getSize() {
		// This is an absolute read, so the buffer position does not move.
		return mData.getInt(Packet.PACKET_SIZE);
	}
	
	/**
	 * To get the id of the packet 
	 * @see header of the packet 
	 * @return id
	 **/
	public int getId() {
		return mData.getInt(Packet.PACKET_ID);
	}
	
	/**
	 * To get the byte data of the packet.
	 * @return byte[].
	 **/

	public byte[] getData()
	{
		// This returns the whole backing array, including any capacity not written, and that array
		// is what the socket classes send.
		return mData.array();
	}
	
	
	/**
	 * To get the sequence Id of the packet.
	 * @return sequence Id of packet.
	 **/
	public int getSequenceId()
	{
		// The sequence id is the header's third int, the value an ack echoes.
		return mData.getInt(PACKET_HEADER_SIZE - 4);
	}
}
