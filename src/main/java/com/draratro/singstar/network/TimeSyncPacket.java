/*
 * Builds a time-sync packet whose body is one long timestamp, following a header that carries the
 * sequence id.
 */
package com.draratro.singstar.network;

public class TimeSyncPacket extends Packet
{
    public TimeSyncPacket(long current, int sequenceId)
    {
        int size = SizeOf(current);
        mData = Allocate(size);
        mData = SerialiseHeader(PACKET_ID_TIME_SYNC, size, sequenceId, mData);
        mData.putLong(current);
    }
}
