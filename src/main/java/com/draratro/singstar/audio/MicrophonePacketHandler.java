package com.draratro.singstar.audio;

import android.os.Handler;
import android.os.Message;

import com.draratro.singstar.network.ErrorCallback;
import com.draratro.singstar.network.PacketTime;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Splits each recorded buffer into chunks of at most 1024 bytes and feeds them to a queue shared
 * with the sender thread. The queue is kept at or below queueSize.
 */
public class MicrophonePacketHandler extends Handler
{

    private static final boolean USE_MESSAGE_RECYCLING = true;

    private static final int AUDIO_PACKET_PREALLOCATION = 4;

    private LinkedBlockingQueue<PacketTime> packetQueue;

    private ErrorCallback errorCallback;

    private int queueSize;

    public MicrophonePacketHandler( LinkedBlockingQueue<PacketTime> packetQueue, ErrorCallback errorCallback,
                                    int queueSize )
    {
        this.packetQueue = packetQueue;
        this.errorCallback = errorCallback;
        // queueSize is the limit this handler enforces itself. Once the queue holds exactly that
        // many packets, the oldest is discarded before each new one is added.
        this.queueSize = queueSize;

        // Call to pre-allocate objects for message recycling
        AudioPacket.initPreallocated( AUDIO_PACKET_PREALLOCATION );
    }

    /**
     * Handles a set of audio packets obtained via the Audio Recorder. If
     * required, the buffered audio data is chunked up into suitably sized
     * packets prior to being added to the UDP Queue.
     */
    @Override
    public void handleMessage( final Message message )
    {
        AudioPacket audio;
        // message.obj must be a ByteBufferTime; any other object throws ClassCastException here.
        ByteBufferTime bufferTime = (ByteBufferTime) message.obj;
        final int bufferLimit = bufferTime.byteBuffer.limit();
        int offset = 0;
        int size;
        while( offset < bufferLimit )
        {

            // Example: a limit of 2500 gives chunks of 1024, 1024 and 452 bytes. A limit of 0
            // skips the loop and queues nothing.
            if( offset + AudioPacket.MAX_AUDIO_PACKET_SIZE < bufferLimit )
            {
                size = AudioPacket.MAX_AUDIO_PACKET_SIZE;
            }
            else
            {
                size = bufferLimit - offset;
            }

            // Create audio Packet from the preallocated pool, holding this chunk's bytes only.
            ByteBuffer chunk = bufferTime.byteBuffer.duplicate();
            ( (Buffer) chunk ).limit( offset + size );
            ( (Buffer) chunk ).position( offset );
            audio = AudioPacket.getPacket( chunk, size, bufferTime.packetCounter,
                                            bufferTime.mStartOffset, bufferTime.currentTime );

            // Add the packet to the queue on the Udp Sender Thread.
            // When the queue is full the oldest packet is dropped.
            // On interruption the same chunk is retried.
            try
            {
                // Without a queue the chunk still counts as handled, so the loop still ends.
                if( packetQueue != null )
                {
                    // Polling first frees a slot, so the put that follows need not wait at
                    // capacity.
                    if( packetQueue.size() != queueSize )
                    {
                        packetQueue.put( new PacketTime( audio, bufferTime.currentTime, bufferTime.timeForRead ) );
                    }
                    else
                    {
                        packetQueue.poll();
                        packetQueue.put( new PacketTime( audio, bufferTime.currentTime, bufferTime.timeForRead ) );
                    }
                }
                offset = offset + size;
            }
            catch( InterruptedException e )
            {
                errorCallback.errorOccured( "Error occured processing queue", null, null );
            }
        }
    }
}
