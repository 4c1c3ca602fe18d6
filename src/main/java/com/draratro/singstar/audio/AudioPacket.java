/*
 * Builds network packets that each carry one audio payload behind the audio packet id: a counter,
 * a send time in microseconds, a start offset and the payload length come first, then the bytes. A
 * static pool filled by initPreallocated lets getPacket refill a spare packet through set,
 * allocating only when the pool is empty, and recycle hands a packet back.
 */
package com.draratro.singstar.audio;

import android.util.Log;

import com.draratro.singstar.network.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class AudioPacket extends Packet
{	
	private static final int PREALLOCATE_BUFFER_BYTES = 512;
	public static final int MAX_AUDIO_PACKET_SIZE = 1024;
	public static int s_packetCounter = 0;
	
	private static ArrayList<AudioPacket> ms_preallocated;
	
	public int bufferSize;
	
	public final int getBufferSize() {
		return bufferSize;
	}
	
	public final void set(ByteBuffer byteBuffer, int bufferSize, int counter, long startOffset, long currentTime) {
		this.bufferSize = bufferSize;
		// One SizeOf term per value written after the header is added to the payload length.
		int dataSize = bufferSize + SizeOf(0) + SizeOf(counter) + SizeOf(startOffset) + SizeOf(currentTime);
		// A pooled buffer too small for this payload is replaced by one that fits.
		if (mData.capacity() < dataSize + PACKET_HEADER_SIZE)
			mData = Allocate(dataSize);
		((Buffer) mData).clear();

		// Writing always starts at position 0, because the clear above rewinds a reused buffer
		// before the header goes in.
		mData = SetHeader(PACKET_ID_AUDIO, dataSize, mData);
		
		// The time written is taken here from System.nanoTime in microseconds; the currentTime
		// argument only enters the size sum.
		long tmpTime = System.nanoTime()/1000;
		mData.putInt(counter); //4
		mData.putLong(tmpTime);
		mData.putLong(startOffset);
		
		mData.putInt(bufferSize); // 4
		// Copies the remaining bytes of byteBuffer and advances that buffer's position.
		mData.put(byteBuffer);
		
	}
	public AudioPacket(ByteBuffer byteBuffer, int bufferSize, int counter, long startOffset,long currentTime) {
		this.bufferSize = bufferSize;
		long tempTime = currentTime;
		int dataSize = bufferSize + SizeOf(0) + SizeOf(counter)+SizeOf(currentTime) +SizeOf(tempTime);
		mData = Allocate(dataSize);

		mData = SetHeader(PACKET_ID_AUDIO, dataSize, mData);
		
		tempTime = System.nanoTime()/1000;
		mData.putInt(counter); //4
		mData.putLong(tempTime);
		mData.putLong(startOffset);
		
		mData.putInt(bufferSize); // 4
		mData.put(byteBuffer);
	}
	
	public static final void initPreallocated(int count) {

		ByteBuffer payload = ByteBuffer.allocateDirect(PREALLOCATE_BUFFER_BYTES);
		((Buffer) payload).limit(PREALLOCATE_BUFFER_BYTES);
		
		ms_preallocated = new ArrayList<AudioPacket>();
		for(int i = 0; i < count; i++) {
			ms_preallocated.add(new AudioPacket(payload, PREALLOCATE_BUFFER_BYTES, 0, 0,0));
		}
	}
	
	public static final synchronized void recyclePacket(AudioPacket packet) {
		if(ms_preallocated != null)
			ms_preallocated.add(packet);
	}
	
	public static final synchronized AudioPacket getPacket(ByteBuffer byteBuffer, int bufferSize, int packetCounter, long startOffset,long currentTime) {
		AudioPacket packet;
		// Needs initPreallocated to have run first; taking the last element avoids shifting the
		// list.
		if(ms_preallocated.size() > 0)
		{
			packet = ms_preallocated.remove(ms_preallocated.size() - 1);
			packet.set( byteBuffer, bufferSize, packetCounter, startOffset,currentTime);
		}
		else
		{
			Log.i("AudioPacket", "Allocating new audio packet.");
			packet = new AudioPacket( byteBuffer, bufferSize, packetCounter, startOffset,currentTime);
		}
		
		return packet;
	}
	
	public final void recycle() {
		AudioPacket.recyclePacket(this);
	}
	
}
