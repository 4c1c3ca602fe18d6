package com.draratro.singstar.network;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.draratro.singstar.Logger;
import com.draratro.singstar.wga.GameConnectionState;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Each packet is sent once at once and then kept, keyed by sequence id, until removePacket is
 * called, the retries run out, or the map evicts it. A background thread resends each reliable
 * packet whose time-out has passed through the network system.
 */
public class ReliableUDPPacketSystem {

    private class AnalyseQueueForRetryItems extends Thread {
        @Override
        public void run() {
            setName("ReliableUdp Thread");

            try {
                // The loop runs only while the field still refers to this thread. terminate and
                // errorOccured set the field to null to stop it after the current pass.
                while (analyseQueueForRetryItems == Thread.currentThread()) {

                    {

                        if (entrySet.size() > 0) {

                            // entrySet is a live view of packetsToBeVerified, so entries added or
                            // removed by other threads can show up during this pass.
                            for (Map.Entry<Integer, PacketWrapper> entry : entrySet) {
                                PacketWrapper wrapper = entry.getValue();
                                int key = entry.getKey();
                                long currentTime = System.currentTimeMillis();
                                // failsafe we need to check the queue again as the packet may have
                                // been removed in between.

                                PacketWrapper currentWrapper = packetsToBeVerified.get(wrapper.packet.getSequenceId());
                                // Entries whose packet is not reliable, or that are no longer
                                // present, are removed without being resent.
                                if (currentWrapper != null && currentWrapper.packet.isReliable()) {
                                    // After the third resend the entry is dropped with no error
                                    // raised.
                                    if (currentWrapper.noOfTries == MAXIMUM_NUMBER_OF_RETRIES) {
                                        packetsToBeVerified.remove(key);
                                    } else
                                        switch (currentWrapper.noOfTries) {

                                        case 0:
                                            if (currentWrapper.timeStamp + TOTAL_TIME_TILL_RETRY_FIRST <= currentTime) {
                                                sendNetworkPacket(currentWrapper, key);
                                            }
                                            break;
                                        case 1:

                                            if (currentWrapper.timeStamp + TOTAL_TIME_TILL_RETRY_SECOND <= currentTime) {
                                                sendNetworkPacket(currentWrapper, key);
                                            }

                                            break;

                                        case 2:

                                            if (currentWrapper.timeStamp + TOTAL_TIME_TILL_RETRY_THIRD <= currentTime) {
                                                sendNetworkPacket(currentWrapper, key);
                                            }

                                            break;

                                        default:
                                            break;
                                        }
                                } else {
                                    packetsToBeVerified.remove(key);
                                }
                            }

                        }
                        else {
                            // nothing to verify, wait until sendPacket notifies about a new packet
                            synchronized (lock) {
                                // Interrupting the thread during this wait leaves the loop through
                                // the catch below, which ends the thread. The map is checked again
                                // under the lock, so a packet added since is not left waiting.
                                if (entrySet.size() == 0)
                                    lock.wait();
                            }
                        }

                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.Info("AnalyseQueueForRetryItems", "Thread terminating.");
        }
    }

    private static final int                                                  MAXIMUM_NUMBER_OF_RETRIES          = 3;
    /**
     * The map is bounded at this many entries. When more packets are pending, it evicts entries,
     * and those packets are never resent.
     */
    private static final int                                                  MAXIMUM_QUEUE_CAPACITY             = 1000;

    /**
     * timeStamp is never refreshed, so all three limits count from the first send: 500, 1000 and
     * 2000 ms.
     */
    private static final int                                                  TOTAL_TIME_TILL_RETRY_FIRST        = 500;
    private static final int                                                  TOTAL_TIME_TILL_RETRY_SECOND       = TOTAL_TIME_TILL_RETRY_FIRST * 2;
    private static final int                                                  TOTAL_TIME_TILL_RETRY_THIRD        = TOTAL_TIME_TILL_RETRY_FIRST * 4;
    private INetworkSystem                                                    networkSystem;
    private Object                                                            lock;
    private Semaphore                                                         semaphore;
    private volatile Thread                                                   analyseQueueForRetryItems;
    private LinkedBlockingQueue<Boolean>                                      block                              = new LinkedBlockingQueue<Boolean>(1);
    private com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap<Integer, PacketWrapper> packetsToBeVerified;
    private Set<Map.Entry<Integer, PacketWrapper>>                            entrySet;
    private static final String                                               TAG                                = "ReliableUDPPacketSystem";
    private ErrorCallback                                                     eCallback;

    /**
     * Constructor.
     * 
     * @param queue
     *            the message queue; resends do not go through it
     * @param networkSystem
     *            used to send packets, and resend them, on the network
     **/
    public ReliableUDPPacketSystem(LinkedBlockingQueue<Packet> queue, INetworkSystem networkSystem, ErrorCallback eCall) {
        this.networkSystem = networkSystem;
        lock = new Object();
        packetsToBeVerified = new ConcurrentLinkedHashMap.Builder<Integer, PacketWrapper>().maximumWeightedCapacity(MAXIMUM_QUEUE_CAPACITY)
                .build();
        entrySet = packetsToBeVerified.entrySet();
        analyseQueueForRetryItems = new AnalyseQueueForRetryItems();
        analyseQueueForRetryItems.start();
        this.eCallback = eCall;
        // The worker thread starts before eCallback is assigned. Nothing calls errorOccured until
        // a packet has been added by sendPacket.
        semaphore = new Semaphore(0);
    }

    private void sendNetworkPacket(PacketWrapper packetWrapper, int key) {
        try {
            // The try is counted only after the packet has been sent.
            networkSystem.send(packetWrapper.packet);
            packetWrapper.noOfTries++;
        } catch (Exception e) {
            e.printStackTrace();
            errorOccured();
        }
    }

    private void errorOccured() {
        // Clearing the field stops the worker loop, and the caller is told the connection dropped.
        analyseQueueForRetryItems = null;
        Logger.Info("PackAckChecker", "Error occured in PacketAckChecker.");
        this.eCallback.errorOccured("Network error sending data.", GameConnectionState.GameErrorCode.connectionDropped,
                GameConnectionState.UnderlyingErrorType.generalSocketError);
    }

    /**
     * The live map is returned, not a copy.
     */
    public ConcurrentLinkedHashMap<Integer, PacketWrapper> getPacketsToBeVerified() {
        return packetsToBeVerified;
    }

    /**
     * Add an item to the queue for future retries and send a copy of the object.
     * 
     * @param packet
     *            to be put in the queue
     **/
    public void sendPacket(final Packet packet) throws Exception {

        // Only reliable packets wait for an ack: the others, such as a time-sync reply carrying
        // the console's sequence id, could replace the entry of a pending packet. The entry is
        // stored before the first send, because the console's ack can arrive before send returns.
        if (packet.isReliable()) {
            final int sequenceId = packet.getSequenceId();
            packetsToBeVerified.put(sequenceId, new PacketWrapper(System.currentTimeMillis(), packet, 0));

            // This wakes the worker if it is waiting on an empty map. notify needs the monitor to
            // be held.
            synchronized (lock) {
                if (Thread.holdsLock(lock)) {
                    lock.notify();
                }
            }
        }

        // send the packet once right away
        networkSystem.send(packet);
    }

    /** Terminate the packet system. */
    public void terminate() {
        if (analyseQueueForRetryItems != null) {
            // The field is copied and cleared before the interrupt, so the loop test fails even if
            // the interrupt arrives while the thread is not waiting. A second call does nothing.
            Thread temp = analyseQueueForRetryItems;
            analyseQueueForRetryItems = null;
            temp.interrupt();
        }
    }

    /**
     * Check if an entry for the packet with packetId.
     * 
     * @param sequenceId
     *            of the packet which wants to check if it is acknowledged
     **/
    public boolean doesPacketExist(int sequenceId) {
        // This is true while the packet is still pending: not yet removed, dropped after its
        // retries, or evicted.
        PacketWrapper packetWrapper = packetsToBeVerified.get(sequenceId);
        return packetWrapper != null;
    }

    /**
     * Remove an entry for the packet with packetId.
     * 
     * @param sequenceId
     *            of the packet that has to be removed
     **/
    public boolean removePacket(int sequenceId) {

        // This returns false if the entry was already removed, dropped or evicted.
        PacketWrapper packetWrap = packetsToBeVerified.remove(sequenceId);
        return packetWrap != null;
    }
}
