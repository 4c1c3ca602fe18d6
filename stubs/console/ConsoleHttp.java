// A stand-in for the game console's server, for running the app on this machine: the song
// catalogue and playlist HTTP API (port 10422). The catalogue and the starting playlist come from
// a data file (stubs/console/catalogue.json); every change is made from the phone's requests, and
// each accepted change is announced to the phones with a type-263 packet on the game channel.
package console;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a song catalogue and a versioned playlist over HTTP, both loaded once from the data file
 * by the constructor, which rejects playlist songs missing from the catalogue. start opens the
 * server on four daemon threads, and stop shuts it down. Each request is handled while holding
 * this object's lock. A non-empty add, any delete or any reorder increments version, and then
 * calls console.sendPlaylistChanged before the response is sent. Delete and reorder answer 409
 * when the posted versionId is not current.
 */
final class ConsoleHttp {

    private static final class Item {
        final int entryId;
        final String songId;
        final String state;                           // "played", "playing", or "" (not played yet)
        Item(int entryId, String songId, String state) { this.entryId = entryId; this.songId = songId; this.state = state; }
    }

    private final Console console;
    private final Map<String, String[]> songs = new LinkedHashMap<>();     // id -> {artist, title}, file order
    private final List<Item> playlist = new ArrayList<>();
    private final byte[] cover;
    private int version, nextEntryId = 1, catalogueRequests;
    private HttpServer server;
    private ExecutorService pool;

    ConsoleHttp(Console console) throws IOException {
        this.console = console;
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(console.s.dataFile))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("songs").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            songs.put(e.getKey(), new String[] {o.get("artist").getAsString(), o.get("title").getAsString()});
        }
        version = data.has("versionId") ? data.get("versionId").getAsInt() : 1;
        for (JsonElement e : data.getAsJsonArray("playlist")) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("songId").getAsString(), state = o.has("state") ? o.get("state").getAsString() : "";
            if (!songs.containsKey(id)) throw new IOException(console.s.dataFile + ": playlist song " + id + " is not in the catalogue");
            playlist.add(new Item(nextEntryId++, id, state.equals("played") || state.equals("playing") ? state : ""));
        }
        cover = Files.readAllBytes(Path.of(console.s.coverFile));
    }

    void start(InetAddress addr) throws IOException {
        server = HttpServer.create(new InetSocketAddress(addr, console.s.httpPort), 16);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "console-http"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    synchronized int version() { return version; }

    synchronized int catalogueRequests() { return catalogueRequests; }

    /** The playlist as served: the first entry not played and not playing is "nextUp", the later ones "queued". */
    synchronized List<Console.Entry> entries() {
        List<Console.Entry> out = new ArrayList<>();
        boolean next = false;
        for (Item it : playlist) {
            String st = it.state;
            if (st.isEmpty()) { st = next ? "queued" : "nextUp"; next = true; }
            out.add(new Console.Entry(it.entryId, it.songId, st));
        }
        return out;
    }

    private void exchange(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        byte[] out = new byte[0];
        String note;
        boolean changed = false;
        try {
            synchronized (this) {
                if (method.equals("GET") && path.equals("/getCatalogue")) {
                    catalogueRequests++;
                    out = catalogueJson().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                    note = songs.size() + " songs";
                } else if (method.equals("GET") && path.equals("/getPlaylist")) {
                    out = playlistJson().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                    note = playlist.size() + " entries, version " + version;
                } else if (method.equals("GET") && path.startsWith("/albumArt/")) {
                    boolean known = songs.containsKey(path.substring("/albumArt/".length()));
                    status = known ? 200 : 404;
                    out = known ? cover : out;
                    note = known ? "cover, " + cover.length + " bytes" : "unknown song";
                } else if (method.equals("POST") && path.equals("/addPlaylist")) {
                    List<String> ids = new ArrayList<>();
                    for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) ids.add(e.getAsString());
                    String unknown = ids.stream().filter(id -> !songs.containsKey(id)).findFirst().orElse(null);
                    if (unknown != null) { status = 400; note = "unknown song " + unknown; }
                    else if (playlist.size() + ids.size() > 100) { status = 400; note = "the playlist would exceed 100 entries"; }
                    else {
                        for (String id : ids) playlist.add(new Item(nextEntryId++, id, ""));
                        changed = !ids.isEmpty();
                        if (changed) version++;
                        status = 200;
                        note = "added " + ids + ", version " + version;
                    }
                } else if (method.equals("POST") && path.equals("/deletePlaylist")) {
                    JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                    int v = o.get("versionId").getAsInt();
                    if (v != version) { status = 409; note = "stale version " + v + ", current " + version; }
                    else {
                        List<Integer> gone = new ArrayList<>();
                        for (JsonElement e : o.getAsJsonArray("array")) gone.add(e.getAsInt());
                        int before = playlist.size();
                        playlist.removeIf(it -> gone.contains(it.entryId));
                        version++;
                        changed = true;
                        status = 200;
                        note = "removed " + (before - playlist.size()) + " of " + gone + ", version " + version;
                    }
                } else if (method.equals("POST") && path.equals("/orderPlaylist")) {
                    JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                    int v = o.get("versionId").getAsInt(), entry = o.get("entryId").getAsInt(), offset = o.get("offset").getAsInt();
                    int from = -1;
                    for (int i = 0; i < playlist.size(); i++) if (playlist.get(i).entryId == entry) from = i;
                    if (v != version) { status = 409; note = "stale version " + v + ", current " + version; }
                    else if (from < 0) { status = 400; note = "unknown entry " + entry; }
                    else {
                        int to = Math.max(0, Math.min(playlist.size() - 1, from + offset));
                        playlist.add(to, playlist.remove(from));
                        version++;
                        changed = true;
                        status = 200;
                        note = "entry " + entry + " moved " + from + " -> " + to + ", version " + version;
                    }
                } else {
                    status = method.equals("GET") || method.equals("POST") ? 404 : 405;
                    note = "no such endpoint";
                }
            }
        } catch (RuntimeException e) {                // malformed JSON or a missing field
            status = 400;
            out = new byte[0];
            note = "bad request: " + String.valueOf(e.getMessage()).lines().findFirst().orElse(e.toString());
        }
        console.log("HTTP " + method + " " + path + (body.isEmpty() ? "" : " " + body) + " -> " + status + " (" + note + ")");
        // No Content-Type: the app decodes the body as ISO-8859-1 and then re-decodes it as UTF-8.
        if (path.startsWith("/albumArt/") && status == 200) ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.getResponseHeaders().set("Connection", "close");
        // Phones hear of the change before the poster has its answer.
        if (changed) console.sendPlaylistChanged();
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }

    private String catalogueJson() {
        JsonObject o = new JsonObject();
        o.addProperty("albumUrl", "http://" + console.s.address + ":" + console.s.httpPort + "/albumArt/%d");
        JsonObject list = new JsonObject();
        for (Map.Entry<String, String[]> e : songs.entrySet()) {
            JsonObject song = new JsonObject();
            song.addProperty("artist", e.getValue()[0]);
            song.addProperty("title", e.getValue()[1]);
            list.add(e.getKey(), song);
        }
        o.add("songs", list);
        return o.toString();
    }

    private String playlistJson() {
        JsonObject o = new JsonObject();
        o.addProperty("versionId", version);
        JsonArray array = new JsonArray();
        for (Console.Entry e : entries()) {
            JsonObject item = new JsonObject();
            item.addProperty("entryId", e.entryId());
            if (e.songId().matches("[1-9][0-9]{0,8}")) item.addProperty("songId", Integer.parseInt(e.songId()));
            else item.addProperty("songId", e.songId());
            item.addProperty("state", e.state());
            array.add(item);
        }
        o.add("array", array);
        return o.toString();
    }
}
