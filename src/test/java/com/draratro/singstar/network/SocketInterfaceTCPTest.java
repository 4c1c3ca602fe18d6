/*
 * Tests SocketInterfaceTCP against local server sockets. A second connect after a refused one must
 * return false, and receive must return false once the server closes the accepted connection.
 */
package com.draratro.singstar.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SocketInterfaceTCPTest {

    private SocketInterfaceTCP socketTo(int port) {
        return new SocketInterfaceTCP(new NetworkSystem(null, "127.0.0.1", port, port, null), "127.0.0.1", port, port);
    }

    @Test
    public void connectAfterARefusedOneSaysNotConnected() throws Exception {
        int port;
        // The test binds a free port and closes it at once, so nothing listens on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        SocketInterfaceTCP socket = socketTo(port);
        try {
            // The first attempt may throw or return, and either outcome is accepted.
            socket.connect();
        } catch (IOException refused) {
        }
        assertFalse(socket.connect());
    }

    @Test
    public void receiveSaysSoOnceTheServerHasClosed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketInterfaceTCP socket = socketTo(server.getLocalPort());
            assertTrue(socket.connect());
            // Accepting and then closing ends the stream, which receive is expected to report.
            server.accept().close();
            assertFalse(socket.receive());
        }
    }
}
