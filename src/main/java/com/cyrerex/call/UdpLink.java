/*
 * Sets up a UDP path for call media. begin opens a socket, lists local IPv4 host candidates,
 * starts a receive thread and probes the reflect server, whose ack reports this side's external
 * address for candidates(). Addresses passed to addPeerCandidates are probed every 250 ms until a
 * probe or ack from a non-relay source fixes peerAddr. If none arrives within relayAfterMs, the
 * relay is probed each second and its ack selects the relay path. onReady fires once with the
 * chosen path, and send splits frames into QuicMimic packets that rxLoop puts back together
 * through Reasm.
 */
package com.cyrerex.call;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Прямой UDP-канал медиа звонка: локальные кандидаты, отражённый адрес (reflect-сервер),
 * пробой NAT, запасной релей и фрагментация кадров. Пакеты оформляются через QuicMimic.
 */
class UdpLink implements MediaLink {
    private static final int INNER_MEDIA = 0;
    private static final int INNER_PROBE = 1;       // поиск пути
    private static final int INNER_PROBE_ACK = 2;   // ответ на пробу (от reflect-сервера — с reflexive-кандидатом)
    /**
     * Each media packet carries at most this many payload bytes after its 4-byte fragment header.
     */
    private static final int MAX_CHUNK = 1100;      // под MTU: фрагменты не дробятся на уровне IP

    private final String reflectHost, relayHost;
    private final int reflectPort, relayPort, relayAfterMs;
    /**
     * Packets whose connection id differs from this one are ignored on receive.
     */
    private final byte[] connId;
    /**
     * setCallbacks swaps this while rxLoop is running, so rxLoop copies it to a local before
     * calling it.
     */
    private volatile OnFrame onFrame;
    private final OnReady onReady;
    private OnClose onClose;                                                      // гибель пути, сообщается один раз

    private DatagramSocket sock;
    private volatile InetSocketAddress reflectAddr;
    private volatile InetSocketAddress relayAddr;
    private volatile InetSocketAddress peerAddr;                                  // найденный путь; ему шлём медиа
    /**
     * Copy-on-write lets the punch timer iterate while the receive thread or addPeerCandidates add
     * entries.
     */
    private final CopyOnWriteArrayList<InetSocketAddress> targets = new CopyOnWriteArrayList<>(); // куда пробиваем
    private final List<String> localCands = new ArrayList<>();
    private volatile String reflexive = null;
    private volatile String path = null;   // "direct" | "relay"
    private volatile boolean closed = false;
    private volatile boolean readyFired = false;
    /**
     * Updated only for packets that match connId; send uses it to detect a silent direct path.
     */
    private volatile long lastRxMs;                                               // последний пакет с нашим connId
    private final AtomicInteger pktNum = new AtomicInteger();                      // probes and media from several threads
    /**
     * Per-frame counter; its low 16 bits become the fragment-group id that Reasm keys on.
     */
    private int msgCounter = 0;

    private Timer punchTimer, relayTimer, relayKeepalive;
    private Thread rxThread;
    private final Reasm reasm = new Reasm();

    /** path = "direct" | "relay" — путь, по которому канал заработал. */
    interface OnReady { void onReady(String path); }

    UdpLink(String reflectHost, int reflectPort, byte[] connId, String relayHost, int relayPort,
            int relayAfterMs, OnFrame onFrame, OnReady onReady) {
        this.reflectHost = reflectHost;
        // Non-positive ports and delays fall back to the defaults.
        this.reflectPort = reflectPort > 0 ? reflectPort : 8811;
        // Exactly 8 bytes are copied, so connId must hold at least 8.
        this.connId = new byte[8]; System.arraycopy(connId, 0, this.connId, 0, 8);
        this.relayHost = relayHost; this.relayPort = relayPort;
        this.relayAfterMs = relayAfterMs > 0 ? relayAfterMs : 3500;
        this.onFrame = onFrame; this.onReady = onReady;
    }

    /** Открыть сокет, отправить пробы reflect-серверу, запустить таймер запасного релея. */
    void begin() throws Exception {
        DatagramSocket s = new DatagramSocket();
        s.setReuseAddress(true);
        sock = s;
        // Candidates advertise the socket's own bound port, so the peer probes the port this
        // socket listens on.
        gatherLocal(s.getLocalPort());
        // If resolution fails, reflectAddr stays null, sendCtrl then sends nothing, and no
        // reflexive candidate ever appears.
        try { reflectAddr = new InetSocketAddress(InetAddress.getByName(reflectHost), reflectPort); } catch (Throwable ignored) {}

        // The daemon receive thread does not keep the JVM alive; it starts before the first probes
        // go out.
        rxThread = new Thread(this::rxLoop, "prizrak-udp-rx"); rxThread.setDaemon(true); rxThread.start();
        // Each probe gets its own packet number.
        for (int i = 0; i < 3; i++) sendCtrl(reflectAddr, INNER_PROBE);   // метим NAT
        startRelayFallback();
    }

    /** Локальные host-кандидаты для пробоя по LAN. */
    private void gatherLocal(int port) {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                if (ni.isLoopback() || !ni.isUp()) continue;
                Enumeration<InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements()) {
                    InetAddress a = as.nextElement();
                    if (a.isLoopbackAddress()) continue;
                    if (a.getHostAddress().contains(":")) continue;   // только IPv4
                    localCands.add(a.getHostAddress() + ":" + port);
                }
            }
        } catch (Throwable ignored) {}
    }

    /** ответ пришёл с релея? — тогда путь relay (иначе прямой). */
    private boolean isRelayFrom(InetSocketAddress from) {
        // relayAddr stays null until the fallback timer fires, so before that every source counts
        // as direct.
        return relayAddr != null && relayAddr.equals(from);
    }

    // ── приём: пакеты с чужим connId отбрасываются ──
    private void rxLoop() {
        byte[] buf = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                // Blocks until a packet arrives; close() closes the socket, which makes this throw
                // so the loop can exit.
                sock.receive(dp);
                int len = dp.getLength();
                if (!QuicMimic.matches(buf, len, connId)) continue;
                lastRxMs = System.currentTimeMillis();
                int t = QuicMimic.innerType(buf);
                InetSocketAddress from = new InetSocketAddress(dp.getAddress(), dp.getPort());
                if (t == INNER_PROBE_ACK) {
                    if (reflectAddr != null && reflectAddr.equals(from)) {   // reflect-сервер сообщил наш внешний адрес
                        // The body is read as text and trimmed; an empty reply leaves any earlier
                        // reflexive value in place.
                        String rx = new String(QuicMimic.body(buf, len)).trim();
                        if (!rx.isEmpty()) reflexive = rx;       // попадёт в candidates()
                    } else if (isRelayFrom(from)) {
                        fireReady("relay");                       // открылись через релей
                    } else {                                      // прямой путь найден
                        // The first direct source becomes peerAddr and stops punching; later
                        // sources change nothing.
                        if (peerAddr == null) { peerAddr = from; stopPunch(); }
                        fireReady("direct");
                    }
                } else if (t == INNER_PROBE) {                    // встречная проба — отвечаем
                    // Every probe is acknowledged, including probes that come from the relay.
                    sendCtrl(from, INNER_PROBE_ACK);
                    if (isRelayFrom(from)) fireReady("relay");
                    else {
                        if (!targets.contains(from)) targets.add(from);
                        if (peerAddr == null) { peerAddr = from; stopPunch(); }
                        fireReady("direct");
                    }
                } else if (t == INNER_MEDIA) {                    // медиа
                    if (!readyFired) // медиа пришло раньше ответа на пробу — готовность по адресу отправителя
                        fireReady(isRelayFrom(from) ? "relay" : "direct");
                    // Fragments are buffered until complete; the frame callback runs only with a
                    // whole frame.
                    byte[] reasmOut = reasm.accept(QuicMimic.body(buf, len));
                    OnFrame f = onFrame;
                    if (reasmOut != null && f != null) f.onFrame(reasmOut);
                }
            } catch (Throwable ignored) {
                if (closed) break;
                // A socket closed other than through close() ends the loop and reports "socket".
                if (sock.isClosed()) { fireClose("socket"); break; }   // сокет умер не по close()
            }
        }
    }

    private synchronized void fireReady(String p) {
        // Only the first call records the path and notifies; a later different path is ignored.
        if (readyFired) return;
        readyFired = true;
        path = p;
        if (onReady != null) try { onReady.onReady(p); } catch (Throwable ignored) {}
    }

    private synchronized void fireClose(String reason) {
        OnClose c = onClose;
        // Clearing before the call makes each onClose set by setCallbacks fire at most once.
        onClose = null;
        if (c != null) try { c.onClose(reason); } catch (Throwable ignored) {}
    }

    /** Служебный пакет (проба/ответ) без тела. */
    private void sendCtrl(InetSocketAddress to, int kind) {
        if (to == null || sock == null || closed) return;
        try {
            // The packet number wraps at 16 bits, so counter value 65536 goes out as 0.
            byte[] pkt = QuicMimic.wrap(connId, pktNum.getAndIncrement() & 0xFFFF, kind, null);
            sock.send(new DatagramPacket(pkt, pkt.length, to));
        } catch (Throwable ignored) {}
    }

    private synchronized void startPunch() {
        // Does nothing if already running, closed, or once a peer path is known.
        if (punchTimer != null || closed || peerAddr != null) return;
        punchTimer = new Timer("prizrak-udp-punch", true);
        punchTimer.schedule(new TimerTask() {
            @Override public void run() {
                if (closed || peerAddr != null) { stopPunch(); return; }
                for (InetSocketAddress t : targets) sendCtrl(t, INNER_PROBE); // пока ответа нет — долбим все кандидаты
            }
        }, 0, 250);
    }

    private synchronized void stopPunch() {
        if (punchTimer != null) { punchTimer.cancel(); punchTimer = null; }
    }

    private synchronized void startRelayFallback() {
        // Relay is skipped when no host or port is configured; the timer fires once after
        // relayAfterMs.
        if (relayHost == null || relayHost.isEmpty() || relayPort <= 0 || relayTimer != null || closed) return;
        relayTimer = new Timer("prizrak-udp-relay", true);
        relayTimer.schedule(new TimerTask() {
            @Override public void run() {
                relayTimer = null;
                if (closed || peerAddr != null) return;            // прямое открылось
                try { relayAddr = new InetSocketAddress(InetAddress.getByName(relayHost), relayPort); }
                catch (Throwable e) { return; }
                // пробы релею раз в секунду, пока нет прямого пути
                relayKeepalive = new Timer("prizrak-udp-relay-ka", true);
                relayKeepalive.schedule(new TimerTask() {
                    @Override public void run() {
                        // The keepalive cancels itself once a direct path appears; on the relay
                        // path peerAddr stays null, so probes keep going every second.
                        if (closed || peerAddr != null) { if (relayKeepalive != null) relayKeepalive.cancel(); return; }
                        sendCtrl(relayAddr, INNER_PROBE);
                    }
                }, 0, 1000);
            }
        }, relayAfterMs);
    }

    // ── кандидаты: локальные + отражённый, по одному на строку ──────────────
    String candidates() {
        List<String> out = new ArrayList<>(localCands);
        if (reflexive != null) out.add(reflexive);
        StringBuilder sb = new StringBuilder();
        // Local candidates come first, then the reflexive one, one per line.
        for (int i = 0; i < out.size(); i++) { if (i > 0) sb.append("\n"); sb.append(out.get(i)); }
        return sb.toString();
    }

    /** Кандидаты пира ("host:port" через перевод строки или запятую) → начать пробой. */
    void addPeerCandidates(String payload) {
        if (payload == null) return;
        String[] parts = payload.split("[\n,]");
        for (String raw : parts) {
            String c = raw.trim();
            // Splits at the last colon; entries with no colon or an empty host are skipped, and
            // unresolvable hosts or bad ports are dropped silently.
            int idx = c.lastIndexOf(':');
            if (idx <= 0) continue;
            try {
                InetSocketAddress pa = new InetSocketAddress(
                        InetAddress.getByName(c.substring(0, idx)), Integer.parseInt(c.substring(idx + 1)));
                if (!targets.contains(pa)) targets.add(pa);
            } catch (Throwable ignored) {}
        }
        if (!targets.isEmpty()) startPunch();
    }

    // ── отправить медиа-кадр: фрагменты по MAX_CHUNK с заголовком id(16, LE)/номер/всего ──
    public void send(byte[] payload) {
        // The direct path is preferred; the relay address is used only while no peer address is
        // known.
        InetSocketAddress to = peerAddr != null ? peerAddr : relayAddr;
        if (to == null || closed || sock == null || payload == null) return;
        // прямой путь замолчал: от пира ничего ~3 с, а сессия шлёт пинг раз в секунду
        if (peerAddr != null && System.currentTimeMillis() - lastRxMs > 3000) fireClose("timeout");
        try {
            int n = msgCounter++;
            int mid = n & 0xFF;
            // With n = 300, mid = 44 and sid = 300, so body[0] = 44 and body[1] = 1; Reasm
            // rebuilds 44 | 1<<8 = 300.
            int sid = n & 0xFFFF;
            // This is the fragment count rounded up; 2500 bytes gives 3 fragments of 1100, 1100
            // and 300, and an empty payload still gives one header-only fragment.
            int count = Math.max(1, Math.min(255, (payload.length + MAX_CHUNK - 1) / MAX_CHUNK));
            for (int i = 0; i < count; i++) {
                int from = i * MAX_CHUNK, chunk = Math.min(MAX_CHUNK, payload.length - from);
                byte[] body = new byte[4 + Math.max(0, chunk)];
                body[0] = (byte) mid; body[1] = (byte) ((sid >>> 8) & 0xFF);
                body[2] = (byte) i; body[3] = (byte) count;
                if (chunk > 0) System.arraycopy(payload, from, body, 4, chunk);
                byte[] pkt = QuicMimic.wrap(connId, pktNum.getAndIncrement() & 0xFFFF, INNER_MEDIA, body);
                sock.send(new DatagramPacket(pkt, pkt.length, to));
            }
        } catch (Throwable e) {
            // Any send failure reports "socket" and drops the frame's remaining fragments.
            fireClose("socket");
        }
    }

    /**
     * True once a direct peer is known or the relay path was chosen.
     */
    boolean confirmed()   { return peerAddr != null || "relay".equals(path); }
    @Override public synchronized void setCallbacks(OnFrame onFrame, OnClose onClose) { this.onFrame = onFrame; this.onClose = onClose; }
    /**
     * Packets go straight to the socket, so nothing is queued here.
     */
    @Override public long backlogBytes() { return 0; }
    public void close() {
        // Setting closed first makes timers and the receive loop stop; closing the socket then
        // unblocks receive().
        closed = true;
        stopPunch();
        if (relayTimer != null) { relayTimer.cancel(); relayTimer = null; }
        if (relayKeepalive != null) { relayKeepalive.cancel(); relayKeepalive = null; }
        try { if (sock != null) sock.close(); } catch (Throwable ignored) {}
    }

    String path() { return path; }

    /** Сборка фрагментов по id сообщения: хранит до 64 начатых, отдаёт готовое. */
    private static final class Reasm {
        private static final class Msg { final int total; final byte[][] parts; int got;
            Msg(int total) { this.total = total; parts = new byte[total][]; } }
        /**
         * Entries stay in insertion order, so when a 65th message starts, the oldest unfinished
         * one is evicted.
         */
        private final LinkedHashMap<Integer, Msg> map = new LinkedHashMap<Integer, Msg>() {
            @Override protected boolean removeEldestEntry(Map.Entry<Integer, Msg> e) { return size() > 64; }
        };
        /** Тело медиапакета → готовый кадр или null (фрагменты ещё не пришли). */
        synchronized byte[] accept(byte[] c) {
            if (c == null || c.length < 4) return null;
            int mid = (c[0] & 0xFF) | ((c[1] & 0xFF) << 8);   // id сообщения: 16 бит, младший байт первым
            int idx = c[2] & 0xFF, total = c[3] & 0xFF;
            // Headers with a zero total or an index past the total are dropped.
            if (total <= 0 || idx >= total) return null;
            int dl = c.length - 4;
            // Single-fragment frames skip the map entirely.
            if (total == 1) { byte[] d = new byte[dl]; System.arraycopy(c, 4, d, 0, dl); return d; }
            Msg m = map.get(mid);
            // A different total under the same id starts over, which covers ids reused after 65536
            // frames.
            if (m == null || m.total != total) { m = new Msg(total); map.put(mid, m); }
            // A duplicate fragment neither overwrites the stored part nor raises the count.
            if (m.parts[idx] == null) {
                byte[] d = new byte[dl]; System.arraycopy(c, 4, d, 0, dl);
                m.parts[idx] = d; m.got++;
            }
            if (m.got != m.total) return null;
            int sum = 0; for (byte[] p : m.parts) sum += p.length;
            byte[] out = new byte[sum]; int o = 0;
            // Parts are joined in index order, whatever order they arrived in, and the finished
            // entry is removed.
            for (byte[] p : m.parts) { System.arraycopy(p, 0, out, o, p.length); o += p.length; }
            map.remove(mid);
            return out;
        }
    }
}
