// A stand-in for the game console's server, for running the app on this machine (the real one
// cannot be had). It answers LAN discovery (UDP 2155), speaks the UDP game channel the app
// implements (connect, pairing code, mic colours, slot listings, performance start/stop, pings,
// time sync, audio) and serves the playlist HTTP API through ConsoleHttp. Every answer is worked
// out from what the phone sends and the console's own state; nothing is canned.
package console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Console implements AutoCloseable {

    public enum Mode { CHALLENGE, ACCEPT, REFUSE }

    /** Colour values as the app's MicColors knows them: -2 none/disabled, -1 taken by another phone, 0 blue, 1 red. */
    public static final int NO_COLOUR = -2, NONE_FREE = -1;

    /** One playlist row as /getPlaylist serves it (state: played, playing, nextUp or queued). */
    public record Entry(int entryId, String songId, String state) {}

    /** Settings; public fields with chainable setters. */
    public static final class Settings {
        public String address = "127.0.0.2";
        public int gamePort = 12000, phonePort = 12000, discoveryPort = 2155, httpPort = 10422;
        public Mode mode = Mode.CHALLENGE;
        public int errorCode = 0;
        public String code = null;            // fixed pairing code; null = a random one per connect
        public String name = "Living Room Console", hostId = "console-1", hostType = "console";
        public String dataFile = "stubs/console/catalogue.json", coverFile = "stubs/console/cover.png";
        public int phoneSlots = 4, micSlots = 2;
        public long pingMs = 2000, timeSyncMs = 5000, micResendMs = 500;
        public boolean verbose = true;

        public Settings address(String a) { address = a; return this; }
        public Settings mode(Mode m) { mode = m; return this; }
        public Settings refuse(int error) { mode = Mode.REFUSE; errorCode = error; return this; }
        public Settings code(String c) { code = c; return this; }
        public Settings name(String n) { name = n; return this; }
        public Settings dataFile(String f) { dataFile = f; return this; }
        public Settings coverFile(String f) { coverFile = f; return this; }
        public Settings ports(int game, int phone, int discovery, int http) {
            gamePort = game; phonePort = phone; discoveryPort = discovery; httpPort = http; return this;
        }
        public Settings verbose(boolean v) { verbose = v; return this; }
    }

    private static final class Phone {
        final InetAddress addr;
        final int slot;
        final String deviceId;
        boolean connected;
        String code;                          // expected code while the challenge is open
        int functionality = -1;
        int colour = NO_COLOUR, colourSeq = -1;
        boolean colourAcked;
        long colourSentAt;
        String lastState;                     // last 264/261 contents sent, to resend only on change
        final LinkedHashMap<Long, Long> seen = new LinkedHashMap<>();

        Phone(InetAddress addr, int slot, String deviceId) { this.addr = addr; this.slot = slot; this.deviceId = deviceId; }

        /** True if (id, seq) arrived in the last 10 s (the phone's resends all fall within ~4 s). */
        boolean duplicate(int id, int seq) {
            long now = System.nanoTime(), key = ((long) id << 32) | (seq & 0xffffffffL);
            for (Iterator<Long> it = seen.values().iterator(); it.hasNext(); ) {
                if (now - it.next() > 10_000_000_000L) it.remove(); else break;
            }
            return seen.putIfAbsent(key, now) != null;
        }
        String who() { return addr.getHostAddress(); }
    }

    final Settings s;
    private final Random random = new Random();
    private final Phone[] phones;
    private final Map<Integer, Long> timeSyncSent = new HashMap<>();
    private ConsoleHttp http;
    private DatagramSocket game, discovery, discoveryReply;
    private ScheduledExecutorService timer;
    private final List<Thread> threads = new ArrayList<>();
    private final CountDownLatch closedLatch = new CountDownLatch(1);
    private volatile boolean closed;
    private boolean started, silent, performing;
    private int nextSeq, timeSyncReplies;
    private String lastSrchFrom;
    // audio: the current second and the running totals
    private long secPackets, secBytes, secSamples, totPackets, totSamples;
    private double secSumSq, totSumSq, lastSecondLevel;

    public Console(Settings settings) {
        s = settings;
        phones = new Phone[settings.phoneSlots];
    }

    // ------------------------------------------------------------------ lifecycle

    /** Loads the data, binds every socket and starts daemon threads. Throws if a port cannot be bound. */
    public void start() throws IOException {
        synchronized (this) {
            if (started) throw new IllegalStateException("already started");
            started = true;
        }
        try {
            InetAddress addr = InetAddress.getByName(s.address);
            http = new ConsoleHttp(this);
            game = new DatagramSocket(null);
            game.setReuseAddress(true);
            game.bind(new InetSocketAddress(addr, s.gamePort));
            if (s.discoveryPort > 0) {
                discovery = new DatagramSocket(null);
                discovery.setReuseAddress(true);
                discovery.bind(new InetSocketAddress(s.discoveryPort));
                discoveryReply = new DatagramSocket(new InetSocketAddress(addr, 0));
                thread("console-discovery", this::discoveryLoop);
            }
            if (s.httpPort > 0) http.start(addr);
            thread("console-game", this::gameLoop);
            timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(new Thread(r, "console-timer")));
            every(s.pingMs, this::pingAll);
            every(s.timeSyncMs, this::timeSyncAll);
            every(Math.max(50, s.micResendMs / 5), this::resendColours);
            every(1000, this::audioSecond);
            log("game channel on " + s.address + ":" + s.gamePort + " (sending to <phone>:" + s.phonePort + "), mode "
                    + s.mode + (s.mode == Mode.REFUSE ? " error " + s.errorCode : "")
                    + (s.discoveryPort > 0 ? ", discovery on *:" + s.discoveryPort + " as \"" + s.name + "\"" : "")
                    + (s.httpPort > 0 ? ", HTTP on " + s.address + ":" + s.httpPort : ""));
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /** Closes every socket and the HTTP server and stops the threads. Safe to call twice. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        for (DatagramSocket d : new DatagramSocket[] {game, discovery, discoveryReply}) if (d != null) d.close();
        if (http != null) http.stop();
        if (timer != null) timer.shutdownNow();
        try {
            if (timer != null) timer.awaitTermination(2, TimeUnit.SECONDS);
            for (Thread t : threads) t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closedLatch.countDown();
    }

    private void thread(String name, Runnable r) {
        Thread t = daemon(new Thread(r, name));
        threads.add(t);
        t.start();
    }

    private static Thread daemon(Thread t) { t.setDaemon(true); return t; }

    private void every(long ms, Runnable r) {
        timer.scheduleAtFixedRate(() -> {
            try { r.run(); } catch (RuntimeException e) { log("timer task failed: " + e); }
        }, ms, ms, TimeUnit.MILLISECONDS);
    }

    void log(String m) {
        if (s.verbose) System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " [console] " + m);
    }

    // ------------------------------------------------------------------ discovery

    private void discoveryLoop() {
        byte[] buf = new byte[2048];
        String reply = "HTTP/1.1 200 OK\nhost-id:" + s.hostId + "\nhost-type:" + s.hostType + "\nhost-name:" + s.name
                + "\nhost-request-port:" + s.gamePort + "\n";
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        while (!closed) {
            try {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                discovery.receive(dp);
                String text = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("SRCH")) continue;
                discoveryReply.send(new DatagramPacket(out, out.length, dp.getSocketAddress()));
                String from = dp.getAddress().getHostAddress() + ":" + dp.getPort();
                synchronized (this) {
                    if (!from.equals(lastSrchFrom)) log("discovery: SRCH from " + from + ", answering (every SRCH from it)");
                    lastSrchFrom = from;
                }
            } catch (IOException e) {
                if (!closed) log("discovery: " + e);
            }
        }
    }

    // ------------------------------------------------------------------ game channel: receiving

    private void gameLoop() {
        byte[] buf = new byte[4096];
        while (!closed) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                game.receive(dp);
            } catch (SocketException e) {
                break;
            } catch (IOException e) {
                log("game receive: " + e);
                continue;
            }
            int len = dp.getLength();
            if (len < 12) { log("ignored " + len + "-byte datagram from " + dp.getAddress().getHostAddress()); continue; }
            ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
            int size = b.getInt(), id = b.getInt(), seq = b.getInt();
            // The phone's size is the payload length; a total length is accepted too.
            int payload = size >= 0 && size <= len - 12 ? size : size == len ? len - 12 : -1;
            if (payload < 0) { log("ignored malformed " + name(id) + ": size " + size + " in " + len + " bytes"); continue; }
            ByteBuffer p = ByteBuffer.wrap(Arrays.copyOfRange(buf, 12, 12 + payload));
            try {
                synchronized (this) {
                    if (silent) { log("silent: " + name(id) + " seq=" + seq + " not taken"); continue; }
                    handle(dp.getAddress(), id, seq, p);
                }
            } catch (BufferUnderflowException | IllegalArgumentException e) {
                log("ignored malformed " + name(id) + " seq=" + seq + " (" + e.getMessage() + ")");
            }
        }
    }

    private void handle(InetAddress from, int id, int seq, ByteBuffer p) {
        if (id == 256) { audio(p); return; }
        Phone ph = find(from);
        String who = from.getHostAddress();
        int min = switch (id) { case 0, 5, 260 -> 4; case 258 -> 8; default -> 0; };
        if (p.remaining() < min) throw new IllegalArgumentException(p.remaining() + "-byte payload");
        boolean reliable = id == 0 || id == 5 || id == 260 || id == 266;
        if (reliable) sendRaw(from, 3, seq, new byte[0], "");
        if (ph != null && ph.duplicate(id, seq)) { log("<- " + who + " " + name(id) + " seq=" + seq + " duplicate, dropped"); return; }
        if (id == 0) { connect(from, seq, p); return; }
        if (ph == null) { log("<- " + who + " " + name(id) + " seq=" + seq + " from an unknown phone, ignored"); return; }
        switch (id) {
            case 1 -> {
                log("<- " + who + " DISCONNECT seq=" + seq + "; forgetting the phone");
                forget(ph);
                pushState();
            }
            case 3 -> {
                boolean colour = seq == ph.colourSeq;
                if (colour) ph.colourAcked = true;
                log("<- " + who + " ACK seq=" + seq + (colour ? " (mic colour " + ph.colour + " taken)" : ""));
            }
            case 5 -> code(ph, seq, p);
            case 258 -> {
                long phoneUs = p.getLong();
                Long sent = timeSyncSent.remove(seq);
                timeSyncReplies++;
                log("<- " + who + " TIME_SYNC seq=" + seq + " phone clock " + phoneUs + " us"
                        + (sent != null ? ", round trip " + (System.nanoTime() - sent) / 1000 + " us" : ""));
            }
            case 260 -> functionality(ph, seq, p.getInt());
            case 266 -> {
                List<String> f = new ArrayList<>();
                for (int i = 0; i < 4 && p.remaining() >= 4; i++) f.add(string(p));
                log("<- " + who + " TELEMETRY seq=" + seq + " " + f);
            }
            default -> log("<- " + who + " " + name(id) + " seq=" + seq + " (" + p.remaining() + " bytes), ignored");
        }
    }

    private static String string(ByteBuffer p) {
        int n = p.getInt();
        if (n < 0 || n > p.remaining()) throw new IllegalArgumentException("bad string length " + n);
        byte[] b = new byte[n];
        p.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void connect(InetAddress from, int seq, ByteBuffer p) {
        String device = string(p);
        int version = p.remaining() >= 4 ? p.getInt() : -1;
        log("<- " + from.getHostAddress() + " CONNECT seq=" + seq + " device " + device + " version 0x" + Integer.toHexString(version));
        Phone old = find(from);
        if (old != null) { log("   the phone connects again; its old session is dropped"); forget(old); }
        if (s.mode == Mode.REFUSE) { send(from, 7, ints(s.errorCode), " error=" + s.errorCode + " (refused by setting)"); pushState(); return; }
        int slot = 0;
        while (slot < phones.length && phones[slot] != null) slot++;
        if (slot == phones.length) { send(from, 7, ints(0), " error=0 (too many devices)"); pushState(); return; }
        Phone ph = phones[slot] = new Phone(from, slot, device);
        ph.duplicate(0, seq);
        if (s.mode == Mode.ACCEPT) {
            connected(ph);
        } else {
            ph.code = s.code != null ? s.code : String.format("%04d", random.nextInt(10000));
            System.out.println("Code for " + ph.who() + ": " + ph.code);
            send(from, 4, new byte[0], " (enter the code on the phone)");
        }
        pushState();
    }

    private void code(Phone ph, int seq, ByteBuffer p) {
        int n = p.getInt();
        byte[] b = new byte[Math.max(0, Math.min(n, p.remaining()))];
        p.get(b);
        String got = new String(b, StandardCharsets.US_ASCII);
        log("<- " + ph.who() + " CODE seq=" + seq + " \"" + got + "\"");
        if (ph.connected || ph.code == null) { log("   no code was asked of this phone, ignored"); return; }
        if (got.equals(ph.code)) {
            connected(ph);
            pushState();
        } else {
            send(ph.addr, 7, ints(1), " error=1 (wrong code, expected " + ph.code + ")");
        }
    }

    private void connected(Phone ph) {
        ph.connected = true;
        ph.code = null;
        send(ph.addr, 6, new byte[0], " (" + ph.who() + " is connected in slot " + ph.slot + ")");
    }

    private void functionality(Phone ph, int seq, int f) {
        log("<- " + ph.who() + " FUNCTIONALITY seq=" + seq + " f=" + f + " (" + (f == 1 ? "mic" : f == 4 ? "playlist" : f == -1 ? "none" : "?") + ")");
        if (!ph.connected) { log("   the phone is not connected yet, ignored"); return; }
        ph.functionality = f;
        if (f > 0 && (f & 1) != 0) {
            if (!(holdsMic(ph) && !ph.colourAcked)) {        // a repeated f=1 keeps the pending 257 going
                if (!holdsMic(ph)) ph.colour = freeColour();
                sendColour(ph);
                if (performing && holdsMic(ph)) send(ph.addr, 259, new byte[] {0}, " start (a performance is running)");
            }
        } else if (ph.colour != NO_COLOUR) {
            releaseColour(ph);
        }
        pushState();
    }

    // ------------------------------------------------------------------ mic colours and slots

    private Phone find(InetAddress a) {
        for (Phone ph : phones) if (ph != null && ph.addr.equals(a)) return ph;
        return null;
    }

    private static boolean holdsMic(Phone ph) { return ph.colour >= 0; }

    private int freeColour() {
        for (int c = 0; c < Math.min(2, s.micSlots); c++) {
            boolean used = false;
            for (Phone o : phones) used |= o != null && o.colour == c;
            if (!used) return c;
        }
        return NONE_FREE;
    }

    private void sendColour(Phone ph) {
        ph.colourAcked = false;
        ph.colourSentAt = System.nanoTime();
        ph.colourSeq = send(ph.addr, 257, ints(ph.colour), " colour=" + ph.colour + colourName(ph.colour));
    }

    private static String colourName(int c) {
        return c == 0 ? " (blue, player 1)" : c == 1 ? " (red, player 2)" : c == NONE_FREE ? " (no mic free)" : "";
    }

    private void releaseColour(Phone ph) {
        int freed = ph.colour;
        ph.colour = NO_COLOUR;
        ph.colourSeq = -1;
        log("   " + ph.who() + " leaves the mic" + colourName(freed));
        if (freed < 0) return;
        for (Phone o : phones) {                       // a phone waiting for a mic gets the freed colour
            if (o != null && o != ph && o.connected && o.colour == NONE_FREE) {
                o.colour = freed;
                sendColour(o);
                break;
            }
        }
    }

    private void forget(Phone ph) {
        if (ph.colour != NO_COLOUR) releaseColour(ph);
        phones[ph.slot] = null;
    }

    private int freeMics() {
        int used = 0;
        for (Phone ph : phones) if (ph != null && holdsMic(ph)) used++;
        return Math.max(0, s.micSlots - used);
    }

    /** Sends 264 and 261 to each connected phone whose view of them changed. */
    private void pushState() {
        int free = freeMics();
        int[] slots = new int[phones.length];
        for (int i = 0; i < slots.length; i++) {
            Phone ph = phones[i];
            slots[i] = ph != null && ph.connected && ph.functionality > 0 ? ph.functionality : -1;
        }
        for (Phone ph : phones) {
            if (ph == null || !ph.connected) continue;
            String state = free + " " + ph.slot + " " + Arrays.toString(slots);
            if (state.equals(ph.lastState)) continue;
            ph.lastState = state;
            send(ph.addr, 264, ints(free, s.micSlots), " free=" + free + " total=" + s.micSlots);
            ByteBuffer b = ByteBuffer.allocate(2 + 4 * slots.length);
            b.put((byte) ph.slot).put((byte) slots.length);
            for (int v : slots) b.putInt(v);
            send(ph.addr, 261, b.array(), " peer=" + ph.slot + " slots=" + Arrays.toString(slots));
        }
    }

    // ------------------------------------------------------------------ game channel: sending

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    private int send(InetAddress to, int id, byte[] payload, String what) {
        int seq = nextSeq++;
        sendRaw(to, id, seq, payload, what);
        return seq;
    }

    /** Header: size = 12 + payload (the total, as the app's parser reads it), id, seq; big-endian. */
    private void sendRaw(InetAddress to, int id, int seq, byte[] payload, String what) {
        if (silent || closed) return;
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.BIG_ENDIAN);
        b.putInt(12 + payload.length).putInt(id).putInt(seq).put(payload);
        try {
            game.send(new DatagramPacket(b.array(), b.capacity(), to, s.phonePort));
            log("-> " + to.getHostAddress() + " " + name(id) + " seq=" + seq + what);
        } catch (IOException e) {
            log("-> " + to.getHostAddress() + " " + name(id) + " failed: " + e);
        }
    }

    private void toConnected(int id, byte[] payload, String what, boolean micHoldersOnly) {
        for (Phone ph : phones) {
            if (ph != null && ph.connected && (!micHoldersOnly || holdsMic(ph))) send(ph.addr, id, payload, what);
        }
    }

    private synchronized void pingAll() {
        for (Phone ph : phones) {
            if (ph != null && !silent) send(ph.addr, 2, new byte[0], "");
        }
    }

    private synchronized void timeSyncAll() {
        for (Phone ph : phones) {
            if (ph != null && ph.connected && !silent) timeSyncSent.put(send(ph.addr, 258, new byte[0], ""), System.nanoTime());
        }
        if (timeSyncSent.size() > 100) timeSyncSent.clear();
    }

    private synchronized void resendColours() {
        long now = System.nanoTime();
        for (Phone ph : phones) {
            if (ph == null || ph.colour == NO_COLOUR || ph.colourAcked || ph.colourSeq < 0) continue;
            if (now - ph.colourSentAt < (s.micResendMs - 20) * 1_000_000L) continue;
            ph.colourSentAt = now;
            sendRaw(ph.addr, 257, ph.colourSeq, ints(ph.colour), " colour=" + ph.colour + " (resent, not acked yet)");
        }
    }

    // ------------------------------------------------------------------ audio

    private void audio(ByteBuffer p) {
        p.getInt();                                   // packet counter
        p.getLong();                                  // phone time, us
        p.getLong();                                  // recording start, us
        int n = p.getInt();
        if (n < 0 || n > p.remaining()) throw new IllegalArgumentException("pcm length " + n);
        p.order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        for (int i = 0; i < n / 2; i++) { double v = p.getShort(); sum += v * v; }
        secPackets++; totPackets++;
        secBytes += n;
        secSamples += n / 2; totSamples += n / 2;
        secSumSq += sum; totSumSq += sum;
    }

    private static double level(double sumSq, long samples) {
        return samples == 0 ? 0 : Math.sqrt(sumSq / samples) / 32768.0;
    }

    private synchronized void audioSecond() {
        if (secPackets == 0) return;
        lastSecondLevel = level(secSumSq, secSamples);
        log(String.format("audio: %d packets, %d bytes, level %.3f", secPackets, secBytes, lastSecondLevel));
        secPackets = secBytes = secSamples = 0;
        secSumSq = 0;
    }

    // ------------------------------------------------------------------ commands

    /** Sends 259 start (byte 0) to each phone holding a mic. */
    public synchronized void startPerformance() {
        performing = true;
        log("performance starts");
        toConnected(259, new byte[] {0}, " start", true);
    }

    /** Sends 259 stop (byte 1) to each phone holding a mic. */
    public synchronized void stopPerformance() {
        performing = false;
        log("performance stops");
        toConnected(259, new byte[] {1}, " stop", true);
    }

    /** Silent: nothing is taken or sent on the game channel (no pings, acks or answers), as if the console were gone, so the phone's watchdog fires. */
    public synchronized void setSilent(boolean on) {
        silent = on;
        log(on ? "silent: taking and sending nothing on the game channel" : "talking again");
        if (!on) {
            for (Phone ph : phones) if (ph != null) ph.lastState = null;
            pushState();
        }
    }

    /** Sends 262 (catalogue changed) to connected phones. */
    public synchronized void sendCatalogueChanged() { toConnected(262, new byte[0], "", false); }

    /** Sends 263 (playlist changed) to connected phones. */
    public synchronized void sendPlaylistChanged() { toConnected(263, new byte[0], "", false); }

    // ------------------------------------------------------------------ read-only accessors for tests

    public synchronized boolean isPhoneConnected() { return first() != null; }
    /** The connected phone's last FUNCTIONALITY value (-1 none, 1 mic, 4 playlist); -1 without a phone. */
    public synchronized int phoneFunctionality() { Phone ph = first(); return ph == null ? -1 : ph.functionality; }
    /** The connected phone's mic colour as last sent in 257 (0 blue, 1 red, -1 none free), or -2 (NO_COLOUR). */
    public synchronized int phoneColour() { Phone ph = first(); return ph == null ? NO_COLOUR : ph.colour; }
    public synchronized boolean phoneColourAcked() { Phone ph = first(); return ph != null && ph.colourAcked; }
    public synchronized int freeMicSlots() { return freeMics(); }
    public synchronized long audioPackets() { return totPackets; }
    /** RMS level (0..1 of full scale) of the last whole second in which audio arrived. */
    public synchronized double lastSecondLevel() { return lastSecondLevel; }
    /** RMS level (0..1 of full scale) over all audio received. */
    public synchronized double totalLevel() { return level(totSumSq, totSamples); }
    public synchronized int timeSyncReplies() { return timeSyncReplies; }
    public List<Entry> playlist() { ConsoleHttp h = http; return h == null ? List.of() : h.entries(); }
    public int playlistVersion() { ConsoleHttp h = http; return h == null ? 0 : h.version(); }
    public int catalogueRequests() { ConsoleHttp h = http; return h == null ? 0 : h.catalogueRequests(); }

    private Phone first() {
        for (Phone ph : phones) if (ph != null && ph.connected) return ph;
        return null;
    }

    static String name(int id) {
        return switch (id) {
            case 0 -> "CONNECT"; case 1 -> "DISCONNECT"; case 2 -> "PING"; case 3 -> "ACK"; case 4 -> "CHALLENGE";
            case 5 -> "CODE"; case 6 -> "CONNECTED"; case 7 -> "ERROR"; case 256 -> "AUDIO"; case 257 -> "MIC_COLOUR";
            case 258 -> "TIME_SYNC"; case 259 -> "PERFORMANCE"; case 260 -> "FUNCTIONALITY"; case 261 -> "SLOTS";
            case 262 -> "CATALOGUE_CHANGED"; case 263 -> "PLAYLIST_CHANGED"; case 264 -> "MIC_STATE";
            case 265 -> "CURRENT_SONG"; case 266 -> "TELEMETRY"; case 267 -> "SESSION";
            default -> "type " + id;
        };
    }

    // ------------------------------------------------------------------ standalone

    public static void main(String[] args) throws Exception {
        Settings st = new Settings();
        for (String a : args) {
            int eq = a.indexOf('=');
            String k = eq < 0 ? a : a.substring(0, eq), v = eq < 0 ? "" : a.substring(eq + 1);
            switch (k) {
                case "--mode" -> st.mode = Mode.valueOf(v.toUpperCase());
                case "--error" -> st.errorCode = Integer.parseInt(v);
                case "--code" -> st.code = v;
                case "--name" -> st.name = v;
                case "--address" -> st.address = v;
                case "--data" -> st.dataFile = v;
                case "--cover" -> st.coverFile = v;
                case "--phone-port" -> st.phonePort = Integer.parseInt(v);
                case "--quiet" -> st.verbose = false;
                default -> {
                    System.err.println("usage: console.Console [--mode=challenge|accept|refuse] [--error=0|2] [--code=1234]"
                            + " [--name=NAME] [--address=127.0.0.2] [--data=FILE] [--cover=FILE] [--phone-port=12000] [--quiet]");
                    System.exit(2);
                }
            }
        }
        if (st.code != null && !st.code.matches("\\d{4}")) throw new IllegalArgumentException("--code needs 4 digits");
        Console c = new Console(st);
        c.start();
        Runtime.getRuntime().addShutdownHook(new Thread(c::close));
        System.out.println("commands: start, stop, silent, talk, playlist, catalogue, status, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            switch (line.trim()) {
                case "start" -> c.startPerformance();
                case "stop" -> c.stopPerformance();
                case "silent" -> c.setSilent(true);
                case "talk" -> c.setSilent(false);
                case "playlist" -> c.sendPlaylistChanged();
                case "catalogue" -> c.sendCatalogueChanged();
                case "status" -> System.out.println("connected " + c.isPhoneConnected() + ", functionality " + c.phoneFunctionality()
                        + ", colour " + c.phoneColour() + ", free mics " + c.freeMicSlots() + ", audio " + c.audioPackets()
                        + " packets, level " + String.format("%.3f", c.totalLevel()) + ", playlist v" + c.playlistVersion()
                        + " " + c.playlist());
                case "quit" -> { c.close(); return; }
                case "" -> { }
                default -> System.out.println("unknown command: " + line.trim());
            }
        }
        System.out.println("stdin closed; the console keeps running until it is killed");
        c.closedLatch.await();
    }
}
