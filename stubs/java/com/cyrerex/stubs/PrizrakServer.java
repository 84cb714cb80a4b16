package com.cyrerex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the Prizrak backend as the app sees it (the real servers are not part of this
 * project). JDK only; listens on 127.0.0.1:
 * <ul>
 * <li>HTTP media backend: {@code POST /_prizrak/client/v1/media/chunk?uploadId=&off=&mode=at}
 * writes the body at off of that upload, {@code .../media/finish} stores the assembled ciphertext
 * under a new mediaId ({@code {"mediaId":"..."}}), {@code .../media/abort} drops the upload;
 * {@code GET /_prizrak/client/v1/media/<mediaId>} and GET of files handed to {@link #putFile},
 * with Range (206). With a token set, a request without that Authorization gets 401.</li>
 * <li>Call relay (TCP): Stealth frames (u32 len, nonce, ChaCha20-Poly1305) under the key that
 * RelayLink derives from the relay's host name. First frame auth token (16 bytes) + call token,
 * then the hello {"callId":"..."}; two connections with one callId are paired and every later
 * payload goes to the other one unchanged. When one side goes, the other is closed.</li>
 * <li>UDP reflect: answers INNER_PROBE with INNER_PROBE_ACK whose body is the sender's ip:port.
 * UDP relay (its own port): answers probes too, and forwards INNER_MEDIA between the endpoints
 * that share a connId.</li>
 * </ul>
 * Alone: {@code java stubs/java/com/cyrerex/stubs/PrizrakServer.java HTTP RELAY REFLECT UDP_RELAY}
 * (ports; 0 picks a free one). Tests use {@link #start} in-process.
 */
public final class PrizrakServer implements Closeable {
    private static final String MEDIA = "/_prizrak/client/v1/media/";
    private static final int INNER_MEDIA = 0, INNER_PROBE = 1, INNER_PROBE_ACK = 2;
    private static final SecureRandom RND = new SecureRandom();

    private final HttpServer http;
    private final ServerSocket relay;
    private final DatagramSocket reflect, udpRelay;
    private final byte[] frameKey;
    private volatile boolean closed;

    /** Authorization value every HTTP request must carry; null lets all through. */
    public volatile String token;

    /** Every authorized HTTP request as "METHOD uri bodyLength", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploadParts = new ConcurrentHashMap<>();
    private final Map<String, Peer> waiting = new HashMap<>();
    private final Map<String, Set<SocketAddress>> udpPeers = new ConcurrentHashMap<>();

    public static void main(String[] a) throws Exception {
        int[] p = new int[4];
        for (int i = 0; i < 4; i++) p[i] = a.length > i ? Integer.parseInt(a[i]) : 0;
        PrizrakServer s = start(p[0], p[1], p[2], p[3]);
        System.out.println("http " + s.httpPort() + " relay " + s.relayPort() + " reflect " + s.reflectPort()
                + " udp-relay " + s.udpRelayPort());
        Thread.currentThread().join();
    }

    /** Starts every part on 127.0.0.1 (port 0: a free one); the relay's frame key is for "127.0.0.1". */
    public static PrizrakServer start(int httpPort, int relayPort, int reflectPort, int udpRelayPort) throws IOException {
        return new PrizrakServer(httpPort, relayPort, reflectPort, udpRelayPort);
    }

    private PrizrakServer(int httpPort, int relayPort, int reflectPort, int udpRelayPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        frameKey = hkdf("127.0.0.1".getBytes(StandardCharsets.UTF_8), "prizrak/stealth-frame");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 64);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> daemon(r, "stub-http")));
        http.start();
        relay = new ServerSocket(relayPort, 16, lo);
        daemon(this::acceptLoop, "stub-relay").start();
        reflect = new DatagramSocket(new InetSocketAddress(lo, reflectPort));
        udpRelay = new DatagramSocket(new InetSocketAddress(lo, udpRelayPort));
        daemon(() -> udpLoop(reflect, false), "stub-reflect").start();
        daemon(() -> udpLoop(udpRelay, true), "stub-udp-relay").start();
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int relayPort() { return relay.getLocalPort(); }
    public int reflectPort() { return reflect.getLocalPort(); }
    public int udpRelayPort() { return udpRelay.getLocalPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + httpPort(); }

    /** Serves data at GET path (e.g. "/models/ggml-tiny.bin"); returns its URL. */
    public String putFile(String path, byte[] data) {
        files.put(path, data);
        return baseUrl() + path;
    }

    /** URL of a stored media blob. */
    public String mediaUrl(String mediaId) { return baseUrl() + MEDIA + mediaId; }

    @Override
    public void close() {
        closed = true;
        http.stop(0);
        try { relay.close(); } catch (IOException ignored) {}
        reflect.close();
        udpRelay.close();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String tok = token;
            if (tok != null && !tok.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.length);
            if (ex.getRequestMethod().equals("POST")) {
                post(ex, path, query(ex.getRequestURI().getRawQuery()), body);
            } else if (ex.getRequestMethod().equals("GET")) {
                byte[] data = files.get(path);
                if (data == null) reply(ex, 404, new byte[0]);
                else get(ex, data);
            } else {
                reply(ex, 405, new byte[0]);
            }
        }
    }

    private void post(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws IOException {
        String json = new String(body, StandardCharsets.UTF_8);
        switch (path) {
            case MEDIA + "chunk": {
                String id = q.get("uploadId");
                if (id == null || q.get("off") == null) { reply(ex, 400, new byte[0]); return; }
                long off = Long.parseLong(q.get("off"));
                synchronized (uploadParts) {
                    byte[] cur = uploadParts.getOrDefault(id, new byte[0]);
                    if (cur.length < off + body.length) cur = Arrays.copyOf(cur, (int) (off + body.length));
                    System.arraycopy(body, 0, cur, (int) off, body.length);
                    uploadParts.put(id, cur);
                }
                reply(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            case MEDIA + "finish": {
                byte[] ct = uploadParts.remove(String.valueOf(field(json, "uploadId")));
                String size = field(json, "size");
                if (ct == null || size == null || Long.parseLong(size) != ct.length) {
                    reply(ex, 400, "{\"error\":\"incomplete\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] idb = new byte[8];
                RND.nextBytes(idb);
                String mediaId = hex(idb);
                files.put(MEDIA + mediaId, ct);
                reply(ex, 200, ("{\"mediaId\":\"" + mediaId + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            case MEDIA + "abort":
                uploadParts.remove(String.valueOf(field(json, "uploadId")));
                reply(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            default:
                reply(ex, 404, new byte[0]);
        }
    }

    private static void get(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null) { reply(ex, 200, data); return; }
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        long n = data.length, a, b;
        if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) { reply(ex, 200, data); return; }
        if (m.group(1).isEmpty()) { a = Math.max(0, n - Long.parseLong(m.group(2))); b = n - 1; }
        else {
            a = Long.parseLong(m.group(1));
            b = m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(m.group(2)));
        }
        if (a >= n || a > b) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
            reply(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + n);
        reply(ex, 206, Arrays.copyOfRange(data, (int) a, (int) b + 1));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A top-level string or number field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    // ---- call relay (TCP) ----

    /** One relay connection; after the hello it is paired with the other side of the call. */
    private final class Peer {
        final Socket sock;
        final DataInputStream in;
        final OutputStream out;
        volatile Peer other;

        Peer(Socket s) throws IOException {
            sock = s;
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        byte[] read() throws Exception {
            int len = in.readInt();
            if (len < 12 || len > 16 << 20) throw new IOException("bad frame " + len);
            byte[] wire = new byte[len];
            in.readFully(wire);
            byte[] inner = aead(Cipher.DECRYPT_MODE, Arrays.copyOf(wire, 12), Arrays.copyOfRange(wire, 12, len));
            int pl = ((inner[0] & 0xFF) << 24) | ((inner[1] & 0xFF) << 16) | ((inner[2] & 0xFF) << 8) | (inner[3] & 0xFF);
            if (pl < 0 || pl > inner.length - 4) throw new IOException("bad payload length");
            return Arrays.copyOfRange(inner, 4, 4 + pl);
        }

        synchronized void write(byte[] payload) throws Exception {
            int pad = 1 + RND.nextInt(64);
            byte[] inner = new byte[4 + payload.length + pad];
            putU32(inner, 0, payload.length);
            System.arraycopy(payload, 0, inner, 4, payload.length);
            byte[] nonce = new byte[12];
            RND.nextBytes(nonce);
            byte[] ct = aead(Cipher.ENCRYPT_MODE, nonce, inner);
            byte[] frame = new byte[4 + 12 + ct.length];
            putU32(frame, 0, 12 + ct.length);
            System.arraycopy(nonce, 0, frame, 4, 12);
            System.arraycopy(ct, 0, frame, 16, ct.length);
            out.write(frame);
            out.flush();
        }

        void close() { try { sock.close(); } catch (IOException ignored) {} }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = relay.accept();
                daemon(() -> serve(s), "stub-relay-conn").start();
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private void serve(Socket s) {
        Peer me = null;
        String callId = null;
        try {
            me = new Peer(s);
            byte[] auth = me.read();
            if (auth.length < 16) throw new IOException("no auth token");
            callId = field(new String(me.read(), StandardCharsets.UTF_8), "callId");
            if (callId == null) throw new IOException("no hello");
            synchronized (waiting) {
                Peer first = waiting.remove(callId);
                if (first == null) waiting.put(callId, me);
                else { first.other = me; me.other = first; }
            }
            while (true) {
                byte[] payload = me.read();
                Peer o = me.other;
                if (o != null) o.write(payload);
            }
        } catch (Exception e) {
            // EOF or a bad frame ends this side and the call's other side.
        } finally {
            if (me != null) {
                synchronized (waiting) { if (callId != null) waiting.remove(callId, me); }
                me.close();
                Peer o = me.other;
                if (o != null) o.close();
            } else {
                try { s.close(); } catch (IOException ignored) {}
            }
        }
    }

    private byte[] aead(int mode, byte[] nonce, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
        c.init(mode, new SecretKeySpec(frameKey, "ChaCha20"), new IvParameterSpec(nonce));
        return c.doFinal(in);
    }

    /** HKDF-SHA256 with a zero salt, 32 bytes out. */
    private static byte[] hkdf(byte[] ikm, String info) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(info.getBytes(StandardCharsets.UTF_8));
            mac.update((byte) 1);
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- UDP reflect and relay ----

    private void udpLoop(DatagramSocket sock, boolean isRelay) {
        byte[] buf = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                sock.receive(dp);
                int len = dp.getLength();
                if (len < 12 || buf[0] != 0x40) continue;
                byte[] connId = Arrays.copyOfRange(buf, 1, 9);
                int type = buf[11] & 0xFF;
                SocketAddress from = dp.getSocketAddress();
                Set<SocketAddress> peers = null;
                if (isRelay) {
                    peers = udpPeers.computeIfAbsent(hex(connId), k -> ConcurrentHashMap.newKeySet());
                    peers.add(from);
                }
                if (type == INNER_PROBE) {
                    byte[] body = (dp.getAddress().getHostAddress() + ":" + dp.getPort()).getBytes(StandardCharsets.UTF_8);
                    byte[] ack = new byte[12 + body.length];
                    System.arraycopy(buf, 0, ack, 0, 11);
                    ack[11] = INNER_PROBE_ACK;
                    System.arraycopy(body, 0, ack, 12, body.length);
                    sock.send(new DatagramPacket(ack, ack.length, from));
                } else if (type == INNER_MEDIA && peers != null) {
                    for (SocketAddress to : peers) {
                        if (!to.equals(from)) sock.send(new DatagramPacket(buf, len, to));
                    }
                }
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    // ---- small helpers ----

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void putU32(byte[] b, int o, long v) {
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
