/*
 * Builds a connection-code packet. After the header come the code's byte length as an int and then
 * the code's first four bytes. The payload size counts the code bytes plus four for the length
 * field.
 */
package com.draratro.singstar.network;

public class ConnectionCode extends Packet
{
	//  4 Bytes  - Packet size
	//  n Bytes  - Connection Code String in ASCII
	//
	public ConnectionCode(boolean isRUDP, String code)
	{
		super(isRUDP);
		byte[] codeByteArray = code.getBytes();
		int byteArrayLength = codeByteArray.length;
		// For the code "1234", this gives 4 + 4 = 8 bytes of payload.
		int size = byteArrayLength + SizeOf(0); 
		
		mData = Allocate(size);
		mData = SetHeader(PACKET_CONNECTION_CODE, size, mData);

        mData.asCharBuffer();
        
		mData.putInt(byteArrayLength);
		// Exactly four bytes are written, so the code must be at least four bytes long; a
		// four-byte code fills the allocated size exactly.
		mData.put(codeByteArray[0]);
		mData.put(codeByteArray[1]);
		mData.put(codeByteArray[2]);
		mData.put(codeByteArray[3]);
	}
}
