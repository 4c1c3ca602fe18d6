package com.draratro.singstar.network;

/**
 * This class represents a wrapper for the packet. Each wrapper contains a packet and
 * a timestamp and the number of retries we attempted to reach the server.
 * It also helps us decide whether the packet is really gone or whether we need to re send
 * it.
 **/
public class PacketWrapper {
    public long     timeStamp;
    public Packet   packet;
    public int      noOfTries;
    
    public PacketWrapper(long timeStamp, Packet packet , int noOfTries) {
        // timeStamp is the time in milliseconds when the packet was first queued; it is never
        // updated on a resend.
        this.timeStamp = timeStamp;
        this.packet = packet;
        // The try count starts at 0. The wrapper is dropped once it reaches 3.
        this.noOfTries = noOfTries;
    }
}
