/*
 * Tests the resend timing of ReliableUDPPacketSystem over a fake INetworkSystem that only records
 * the packets handed to send. A reliable packet is expected to go out at once and then again after
 * each time-out until its sequence id is removed, with at most three resends. An unreliable
 * time-sync reply is expected to go out once, even when its id equals a pending packet's. The
 * timings rest on sleeps, so the results depend on the threads keeping close to them.
 */
package com.draratro.singstar.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draratro.singstar.wga.GameConnectionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReliableUDPPacketSystemTest {

    /** Records what is sent, as the network system would put it on the wire. */
    private final List<Packet> sent = Collections.synchronizedList(new ArrayList<Packet>());
    /**
     * Holds the messages reported to the error callback; the first test expects none.
     */
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The fake's other send, receive and connect methods do nothing, and getAddress gives a fixed
     * loopback address.
     */
    private final INetworkSystem network = new INetworkSystem() {
        public boolean send(Packet packet) { sent.add(packet); return true; }
        public boolean send(PacketTime packet) throws IOException { return true; }
        public void receive() {}
        public void handlePacket(int packetType, byte[] data) {}
        public void connect() {}
        public void close() {}
        public String getAddress() { return "127.0.0.2"; }
    };

    /**
     * These tests pass null as the first argument and use only the network and the error callback.
     */
    private final ReliableUDPPacketSystem reliable = new ReliableUDPPacketSystem(null, network, new ErrorCallback() {
        public void errorOccured(String message, GameConnectionState.GameErrorCode code, GameConnectionState.UnderlyingErrorType type) {
            errors.add(message);
        }
    });

    @After
    public void terminate() {
        // terminate runs after each test, whether the test passed or failed.
        reliable.terminate();
    }

    private int sends(Packet packet) {
        int count = 0;
        synchronized (sent) {
            for (Packet p : sent) {
                // Packets are counted by identity, so resends of the same Packet object count and
                // other packets do not.
                count += p == packet ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void reliablePacketGoesAgainAfterEachTimeOutUntilAcked() throws Exception {
        Packet packet = new FunctionalityPacket(true, 1);
        new FunctionalityPacket(true, 4);   // a later packet takes the next sequence id
        reliable.sendPacket(packet);
        assertEquals(1, sends(packet));
        // Trace: there is still 1 send after 300 ms and there are 2 after 700 ms, so the first
        // time-out falls between 300 and 700 ms.
        Thread.sleep(300);
        assertEquals("nothing goes again within the first time-out", 1, sends(packet));
        Thread.sleep(400);
        assertEquals(2, sends(packet));

        // The console's ack echoes the sequence id in the packet's header.
        reliable.removePacket(ByteBuffer.wrap(packet.getData()).getInt(8));
        // 1.6 s is well past the gap just seen, so a further resend would show if the ack had not
        // been taken.
        Thread.sleep(1600);
        assertEquals("the ack ends the resends", 2, sends(packet));
        assertEquals(0, errors.size());
    }

    @Test
    public void unackedPacketGoesThreeMoreTimesAtMost() throws Exception {
        Packet packet = new ConnectionCode(true, "1234");
        reliable.sendPacket(packet);
        // Within 3 s the first send plus three resends give 4, and the packet is then expected to
        // be dropped from the pending set.
        Thread.sleep(3000);
        assertEquals(4, sends(packet));
        assertFalse(reliable.doesPacketExist(ByteBuffer.wrap(packet.getData()).getInt(8)));
    }

    @Test
    public void unreliablePacketGoesOnceAndIsNotKept() throws Exception {
        Packet pending = new FunctionalityPacket(true, 1);
        reliable.sendPacket(pending);
        // A time-sync reply carries the console's sequence id, which may equal a pending one's.
        Packet reply = new TimeSyncPacket(1L, ByteBuffer.wrap(pending.getData()).getInt(8));
        reliable.sendPacket(reply);
        // 700 ms is past the first time-out seen in the first test, so the pending packet has gone
        // twice while the reply is still at one send.
        Thread.sleep(700);
        assertEquals(1, sends(reply));
        assertEquals("the pending packet still goes again", 2, sends(pending));
    }
}
