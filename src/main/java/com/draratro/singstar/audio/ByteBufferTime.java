/*
 * Holds one audio buffer together with its timing data: a current time, a read time, a packet
 * counter and a start offset, all public fields assigned by the constructor.
 */
package com.draratro.singstar.audio;

import java.nio.ByteBuffer;

public class ByteBufferTime {
	
	public ByteBuffer byteBuffer;
	public long currentTime;
	public long timeForRead;
	public int packetCounter;
	public long mStartOffset;
	public ByteBufferTime(ByteBuffer byteBuffer,long currentTime, long timeForRead, int packetCounter,long startOffset){
		
		this.byteBuffer = byteBuffer;
		this.currentTime = currentTime;
		this.timeForRead = timeForRead;
		this.packetCounter = packetCounter;
		this.mStartOffset = startOffset;
	}
}
