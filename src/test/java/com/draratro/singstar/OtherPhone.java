package com.draratro.singstar;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A second phone on the console's network, at 127.0.0.5, sending the packets a phone sends to
 * connect, pick a function and leave. What the console sends it is left unread.
 */
final class OtherPhone implements AutoCloseable {

    private final DatagramSocket socket;
    private int sequence;

    OtherPhone() throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.5", 12000));
    }

    private void send(int id, byte[] payload) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(12 + payload.length).putInt(payload.length).putInt(id).putInt(sequence++).put(payload);
        socket.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getByName("127.0.0.2"), 12000));
    }

    void connect() throws IOException {
        byte[] device = "other-phone".getBytes();
        send(0, ByteBuffer.allocate(8 + device.length).putInt(device.length).put(device).putInt(131073).array());
    }

    /** 1 takes a mic, 4 the playlist. */
    void choose(int functionality) throws IOException {
        send(260, ByteBuffer.allocate(4).putInt(functionality).array());
    }

    @Override
    public void close() {
        socket.close();
    }
}
