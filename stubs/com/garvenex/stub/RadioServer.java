/* Stand-in for the radio server, for tests and local runs: a local HTTP server (127.0.0.1 only) that answers the app's
 * API, geolocation and ad-zone calls from radio-data.json and serves placeholder images, playlists and ICY streams.
 * With the system property radio.server set to baseUrl(), ApiClient sends http://HOST/PATH here as BASE/HOST/PATH. */
package com.garvenex.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class RadioServer implements HttpHandler {
    /** Audio bytes between two ICY metadata blocks. */
    static final int ICY_METAINT = 2048;
    /** Metadata blocks sent before an ICY stream ends. */
    static final int ICY_ROUNDS = 3;
    /** Length of a stream answered without Icy-MetaData. */
    static final int PLAIN_LENGTH = 8192;
    private static final byte[] MP3_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0};

    private final HttpServer server;
    private final ExecutorService pool;
    private final String baseUrl;
    private final RadioData data;
    /** The last requests received, oldest first, at most RECEIVED_KEPT. */
    private final Deque<Received> received = new ArrayDeque<>();
    private static final int RECEIVED_KEPT = 200;
    /** Original hosts answered with 503, as if the service were down. */
    private final Set<String> down = ConcurrentHashMap.newKeySet();

    /** A request as the server received it: the host the app asked for ("" for none), the path, fields, headers. */
    public static final class Received {
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final Headers headers;

        Received(String host, String path, Map<String, String> params, Headers headers) {
            this.host = host;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }
    }

    private RadioServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        data = new RadioData(baseUrl);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static RadioServer start(int port) {
        try {
            return new RadioServer(port);
        } catch (Exception e) {
            throw new RuntimeException("radio stub server did not start", e);
        }
    }

    /** http://127.0.0.1:PORT */
    public String baseUrl() {
        return baseUrl;
    }

    /** The last requests received (at most 200), oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Answers 503 to every request for these original hosts, as if they were down; no hosts: all answer again. */
    public void setDown(String... hosts) {
        down.clear();
        down.addAll(Arrays.asList(hosts));
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        RadioServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    @Override
    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            // BASE/<original host>/<path>: a first segment with a dot is the host the app asked for
            String host = "";
            int slash = path.indexOf('/', 1);
            if (slash > 0 && path.substring(1, slash).contains(".")) {
                host = path.substring(1, slash);
                path = path.substring(slash);
            }
            Map<String, String> p = params(ex);
            synchronized (received) {
                received.addLast(new Received(host, path, p, ex.getRequestHeaders()));
                if (received.size() > RECEIVED_KEPT) {
                    received.removeFirst();
                }
            }
            if (down.contains(host)) {
                send(ex, 503, "text/plain", new byte[0]);
            } else if (path.equals("/radio")) {
                json(ex, data.radio(p));
            } else if (path.equals("/user")) {
                json(ex, data.user(p));
            } else if (path.equals("/json") || path.equals("/me.json")) {
                json(ex, data.geo(host, ex.getRemoteAddress().getAddress().getHostAddress()));
            } else if (path.startsWith("/ads/zone/")) {
                json(ex, data.ads(path.substring("/ads/zone/".length())));
            } else if (path.startsWith("/static/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.hashCode()));
            } else if (path.startsWith("/playlist/")) {
                playlist(ex, path.substring("/playlist/".length()));
            } else if (path.startsWith("/stream/")) {
                stream(ex, path.substring("/stream/".length()));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (java.io.IOException e) {
            // the client went away, e.g. a metadata reader that closes after the first block
        } catch (Exception e) {
            System.err.println("radio stub: " + ex.getRequestURI() + ": " + e);
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } catch (Exception ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    /** Query parameters and, for a form body, its fields. */
    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        addPairs(p, ex.getRequestURI().getRawQuery());
        addPairs(p, read(ex.getRequestBody()));
        return p;
    }

    /** All text of a stream, "" for none. */
    static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private static void addPairs(Map<String, String> p, String s) throws Exception {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void json(HttpExchange ex, JSONObject jo) throws Exception {
        send(ex, 200, "application/json; charset=utf-8", jo.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** <id>.pls or <id>.m3u listing the channel's stream on this server. */
    private void playlist(HttpExchange ex, String file) throws Exception {
        int dot = file.lastIndexOf('.');
        JSONObject ch = dot < 0 ? null : data.channelById.get(file.substring(0, dot));
        String ext = dot < 0 ? "" : file.substring(dot + 1);
        if (ch == null || !(ext.equals("pls") || ext.equals("m3u"))) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String url = baseUrl + "/stream/" + ch.getString("id");
        String name = ch.getString("name");
        String text = ext.equals("pls")
                ? "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=" + name + "\nLength1=-1\nVersion=2\n"
                : "#EXTM3U\n#EXTINF:-1," + name + "\n" + url + "\n";
        send(ex, 200, ext.equals("pls") ? "audio/x-scpls" : "audio/x-mpegurl", text.getBytes("UTF-8"));
    }

    /**
     * A short, bounded stream of silent MP3. With "Icy-MetaData: 1": ICY_ROUNDS times ICY_METAINT audio bytes, each
     * followed by a metadata block holding StreamTitle='<now_playing>'; (length byte 0 when the channel has none).
     */
    private void stream(HttpExchange ex, String id) throws Exception {
        JSONObject ch = data.channelById.get(id);
        if (ch == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        int rounds = icy ? ICY_ROUNDS : 1;
        int audio = icy ? ICY_METAINT : PLAIN_LENGTH;
        byte[] meta = icy ? metaBlock(ch.optString("now_playing")) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", ch.getString("name"));
        ex.getResponseHeaders().set("icy-br", String.valueOf(ch.getInt("bitrate")));
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(audio));
        }
        ex.sendResponseHeaders(200, rounds * (audio + meta.length));
        OutputStream out = new BufferedOutputStream(ex.getResponseBody());
        for (int r = 0, at = 0; r < rounds; r++) {
            // silent MPEG-1 Layer III frames: 128 kbit/s, 44.1 kHz, mono; 417 bytes each, a 4-byte header then zeros
            for (int i = 0; i < audio; i++, at++) {
                out.write(at % 417 < 4 ? MP3_HEADER[at % 417] : 0);
            }
            out.write(meta);
        }
        out.flush();
    }

    /** One length byte L, then L*16 bytes: StreamTitle='text'; padded with zeros. */
    static byte[] metaBlock(String text) throws Exception {
        if (text == null || text.isEmpty()) {
            return new byte[1];
        }
        byte[] t = ("StreamTitle='" + text + "';").getBytes("UTF-8");
        int blocks = Math.min(255, (t.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(t, 0, block, 1, Math.min(t.length, blocks * 16));
        return block;
    }

    /** A 32x32 solid-colour PNG, the colour taken from seed. */
    static byte[] png(int seed) throws Exception {
        int size = 32;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < size; y++) {
            z.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                z.write(0x40 | (seed >> 16 & 0xBF));
                z.write(0x40 | (seed >> 8 & 0xBF));
                z.write(0x40 | (seed & 0xBF));
            }
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array()); // 8-bit RGB
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] body) throws Exception {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }
}
