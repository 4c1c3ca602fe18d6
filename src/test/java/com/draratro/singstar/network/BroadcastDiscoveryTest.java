package com.draratro.singstar.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BroadcastDiscoveryTest {

    /**
     * A concurrent list, because the test thread is busy in answer() while servers are added from
     * another thread.
     */
    private final List<DiscoveryServerData> added = new CopyOnWriteArrayList<DiscoveryServerData>();

    /**
     * Only addServer records anything, so change and delete reports are ignored by these tests.
     */
    private final BroadcastDiscoveryCallback callback = new BroadcastDiscoveryCallback() {
        public void addServer(DiscoveryServerData server) { added.add(server); }
        public void changeServer(DiscoveryServerData server) {}
        public void deleteServer(DiscoveryServerData server) {}
    };

    /** Answers each search from 127.0.0.3 with the first text and from 127.0.0.4 with the second. */
    private void answer(DatagramSocket searches, String first, String second) throws Exception {
        try (DatagramSocket incomplete = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0));
             DatagramSocket complete = new DatagramSocket(new InetSocketAddress("127.0.0.4", 0))) {
            // The loop answers for 3.5 s, so that repeated searches each get both answers. If no
            // search arrives within the 3 s time-out set in search(), receive throws, and the test
            // fails.
            long end = System.currentTimeMillis() + 3500;
            byte[] buffer = new byte[512];
            while (System.currentTimeMillis() < end) {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                searches.receive(search);
                // Every search must start with this request line, or the test fails.
                assertTrue(new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII).startsWith("SRCH * HTTP/1.1\n"));
                // Both replies go to the search's source address and port, so the discovery sees
                // two senders for each search.
                reply(incomplete, search, first);
                reply(complete, search, second);
            }
        }
    }

    private void reply(DatagramSocket from, DatagramPacket search, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        from.send(new DatagramPacket(data, data.length, search.getSocketAddress()));
    }

    private void search(String first, String second) throws Exception {
        // The socket is created unbound so that SO_REUSEADDR can be set before it binds to 2155,
        // which lets it share the port.
        try (DatagramSocket searches = new DatagramSocket(null)) {
            searches.setReuseAddress(true);
            searches.bind(new InetSocketAddress(2155));
            searches.setSoTimeout(3000);
            BroadcastDiscovery discovery = new BroadcastDiscovery(callback, "255.0.0.0", "127.0.0.1");
            discovery.startDiscovery();
            try {
                answer(searches, first, second);
            } finally {
                discovery.stopDiscovery();
            }
        }
    }

    @Test
    public void listsTheAnswersThatNameEveryFieldFromTheirSenderAddress() throws Exception {
        search("HTTP/1.1 200 OK\nhost-type:console\nhost-request-port:12000\nhost-name:No Id\n",
                "HTTP/1.1 503 Busy\nhost-id:c2\nhost-type:console\nhost-request-port:12000\nhost-name:Den: Upstairs\n");
        assertTrue(added.size() > 0);
        for (DiscoveryServerData server : added) {
            assertEquals("127.0.0.4", server.getIpAddress());
            assertEquals("Den: Upstairs", server.getName());
            assertEquals(2, server.getStatus());
            assertEquals("c2", server.getGuid());
        }
    }

    @Test
    public void searchGoesOnPastAnAnswerItCannotReadAndTakesSpacesAndCarriageReturns() throws Exception {
        // The first answer's status line has no code. The second uses CRLF line ends and has a
        // space before the port. The search is expected to go past the first and list the second
        // with port 12000.
        search("HTTP/1.1\nhost-id:c1\nhost-type:console\nhost-request-port:12000\nhost-name:Hall\n",
                "HTTP/1.1 200 OK\r\nhost-id:c2\r\nhost-type:console\r\nhost-request-port: 12000\r\nhost-name:Den\r\n");
        assertTrue(added.size() > 0);
        assertEquals("127.0.0.4", added.get(0).getIpAddress());
        assertEquals(12000, added.get(0).getPort());
    }

    @Test(expected = IllegalArgumentException.class)
    public void noNetworkAddressMeansNoSearch() {
        new BroadcastDiscovery(callback, "255.0.0.0", "0.0.0.0");
    }
}
