package com.cyrerex.files;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Локальный HTTP-сервер расшифрованного медиа на 127.0.0.1.
 *
 * Плеер получает http://127.0.0.1:port/m/<reg> и делает обычные (в том числе
 * Range) запросы, а сервер отдаёт запрошенный интервал, при необходимости
 * скачивая и расшифровывая источник в кеш. Сервер простой: GET + HEAD,
 * одно соединение на запрос, никакого keep-alive.
 */
public final class PrizrakMediaServer {

    /**
     * One registered source: where and how to fetch the ciphertext, the key and nonce (the nonce
     * prefix in the segmented format), the plaintext size, and cache file names derived from
     * cacheKey inside dir.
     */
    public static final class Entry {
        final String url, auth;
        final byte[] key, nonce;
        final int enc;           // 2 — сегментный формат, иначе файл шифруется целиком
        final long size;
        final String mime, cacheKey;
        final File dir;
        Entry(String url, String auth, byte[] key, byte[] nonce, int enc, long size,
              String mime, String cacheKey, File dir) {
            this.url = url; this.auth = auth; this.key = key; this.nonce = nonce;
            this.enc = enc; this.size = size; this.mime = mime;
            this.cacheKey = cacheKey; this.dir = dir;
        }
        File plain() { return new File(dir, cacheKey); }
        File part() { return new File(dir, cacheKey + ".part"); }
        File map() { return new File(dir, cacheKey + ".map"); } // BitSet готовых сегментов
    }

    private static PrizrakMediaServer inst;

    public static synchronized PrizrakMediaServer get() throws IOException {
        if (inst == null) inst = new PrizrakMediaServer();
        return inst;
    }

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Map<String, Object> locks = new ConcurrentHashMap<>(); // per cacheKey
    private final ServerSocket sock;

    private PrizrakMediaServer() throws IOException {
        // Port 0 lets the system choose a free port; the backlog is 8 and the socket listens only
        // on 127.0.0.1.
        sock = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!sock.isClosed()) {
                try {
                    Socket c = sock.accept();
                    pool.execute(() -> serve(c));
                } catch (IOException e) {
                    // An accept error while the socket is open is skipped and the loop goes on;
                    // once the socket is closed the thread ends.
                    if (sock.isClosed()) return;
                }
            }
        }, "pz-media");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return sock.getLocalPort(); }

    /** Регистрирует объект, возвращает локальный URL. */
    public String register(Entry e) {
        // A fresh 16-byte random token becomes the path, so registering the same Entry twice
        // yields two different URLs.
        String reg = BlobCrypto.hex(BlobCrypto.random(16));
        entries.put(reg, e);
        return "http://127.0.0.1:" + port() + "/m/" + reg;
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String line = br.readLine();
            if (line == null) return;
            String[] rq = line.split(" ");
            if (rq.length < 2) return;
            String method = rq[0], path = rq[1];
            String range = null;
            // Reads headers up to the blank line; only Range is kept and the rest are discarded.
            for (String h; (h = br.readLine()) != null && !h.isEmpty();) {
                int i = h.indexOf(':');
                if (i > 0 && h.substring(0, i).trim().equalsIgnoreCase("Range"))
                    range = h.substring(i + 1).trim();
            }
            String reg = path.startsWith("/m/") ? path.substring(3) : "";
            int q = reg.indexOf('?');
            if (q >= 0) reg = reg.substring(0, q);
            Entry e = entries.get(reg);
            if (e == null) { out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes()); return; }

            // Defaults to the whole file; for size 0 this gives b = -1 and len 0.
            long a = 0, b = e.size - 1;
            boolean partial = false;
            // Accepted forms are "bytes=500-" (500 to the end), "bytes=500-999" and the suffix
            // form "bytes=-500" (the last 500 bytes, or from 0 if the file is shorter). Unparsable
            // numbers fall back to the whole file but still answer 206.
            if (range != null && range.startsWith("bytes=")) {
                String r = range.substring(6);
                String[] ab = r.split("-", -1);
                try {
                    if (!ab[0].isEmpty()) {
                        a = Long.parseLong(ab[0]);
                        if (ab.length > 1 && !ab[1].isEmpty()) b = Long.parseLong(ab[1]);
                    } else if (ab.length > 1 && !ab[1].isEmpty()) {
                        a = Math.max(0, e.size - Long.parseLong(ab[1]));
                    }
                } catch (NumberFormatException ignored) { a = 0; b = e.size - 1; }
                // A start at or past the end, which includes any range on an empty file, gets 416
                // with the total size.
                if (a < 0 || a >= e.size) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + e.size
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                    return;
                }
                if (b >= e.size) b = e.size - 1;
                partial = true;
            }
            long len = b - a + 1;

            StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(e.mime == null || e.mime.isEmpty() ? "application/octet-stream" : e.mime).append("\r\n");
            head.append("Accept-Ranges: bytes\r\nConnection: close\r\nContent-Length: ").append(len).append("\r\n");
            if (partial) head.append("Content-Range: bytes ").append(a).append('-').append(b).append('/').append(e.size).append("\r\n");
            head.append("\r\n");
            out.write(head.toString().getBytes());
            out.flush();
            // Headers are already flushed; HEAD and empty bodies end here.
            if ("HEAD".equals(method) || len == 0) return;

            // enc 2 selects the segmented format; any other value is decrypted as one whole blob.
            if (e.enc == 2) streamV2(e, a, b, out);
            else streamV1(e, a, b, out);
            out.flush();
        } catch (Throwable ignored) {
            // Обрыв соединения или ошибка источника — просто закрываем сокет.
        }
    }

    /**
     * One shared monitor per cacheKey, so entries using the same cache file download one at a
     * time; the outer synchronized makes the check and insert atomic.
     */
    private Object lock(Entry e) {
        synchronized (locks) {
            Object o = locks.get(e.cacheKey);
            if (o == null) { o = new Object(); locks.put(e.cacheKey, o); }
            return o;
        }
    }

    /** Старый формат: целиком скачать, расшифровать, положить в кеш,
     *  из кеша взять запрошенный интервал. */
    private void streamV1(Entry e, long a, long b, OutputStream out) throws Exception {
        File plain = e.plain();
        // The first request downloads and caches while holding the lock; concurrent ones wait,
        // then find the file and skip the download.
        synchronized (lock(e)) {
            if (!plain.isFile()) {
                HttpURLConnection c = (HttpURLConnection) new URL(e.url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                if (e.auth != null && !e.auth.isEmpty()) c.setRequestProperty("Authorization", e.auth);
                if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] tmp = new byte[65536];
                    int n;
                    long total = 0;
                    while ((n = in.read(tmp)) > 0) {
                        total += n;
                        // Caps the download at 256 MiB because the whole ciphertext is held in
                        // memory before decryption.
                        if (total > (256L << 20)) throw new IOException("слишком большое");
                        buf.write(tmp, 0, n);
                    }
                }
                byte[] pt = BlobCrypto.open(e.key, e.nonce, buf.toByteArray());
                // Written to .tmp and then renamed, so plain exists only when complete; if the
                // rename fails, the old file is deleted and the rename retried.
                File tmpFile = new File(e.dir, e.cacheKey + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tmpFile)) { fos.write(pt); }
                if (!tmpFile.renameTo(plain)) { plain.delete(); tmpFile.renameTo(plain); }
            }
        }
        copyRange(plain, a, b, out);
    }

    /** Сегментный формат: карта готовых сегментов + .part с нужными в местах,
     *  недостающее — от [a,b] докачать Range-запросом. */
    private void streamV2(Entry e, long a, long b, OutputStream out) throws Exception {
        int nSeg = BlobCrypto.segCount(e.size);
        // seg is the next plaintext byte to send; each pass covers at most 8 segments starting
        // with the one that holds it.
        long seg = a, segE;
        for (; seg <= b; seg = segE + 1) {
            File plain = e.plain();
            // Once another request has completed the cache file, the rest is copied straight from
            // it.
            if (plain.isFile()) { copyRange(plain, seg, b, out); return; }
            // добить недостающее Range-запросами (до 8 сегментов за проход)
            int s0 = (int) (seg / BlobCrypto.SEG);
            // Example: a 0, b 300000 and size 400000 give s0 0 and s1 min(3, 7, 2) = 2, and segE
            // below becomes 300000.
            int s1 = (int) Math.min(nSeg - 1, Math.min(s0 + 7, b / BlobCrypto.SEG));
            synchronized (lock(e)) { ensureSegments(e, s0, s1); }
            segE = Math.min(b + 1, (s1 + 1) * (long) BlobCrypto.SEG) - 1;
            // Пока файл не собран целиком, читаем из .part.
            File src = plain.isFile() ? plain : e.part();
            copyRange(src, seg, segE, out);
        }
    }

    /**
     * Returns an empty set if the map file is missing or unreadable, so every segment then counts
     * as missing.
     */
    private BitSet mapRead(Entry e) {
        BitSet m = new BitSet();
        try (RandomAccessFile r = new RandomAccessFile(e.map(), "r")) {
            byte[] buf = new byte[(int) r.length()];
            r.readFully(buf);
            m = BitSet.valueOf(buf);
        } catch (IOException ignored) {}
        return m;
    }

    private void mapWrite(Entry e, BitSet m) throws IOException {
        try (FileOutputStream f = new FileOutputStream(e.map())) { f.write(m.toByteArray()); }
    }

    private void ensureSegments(Entry e, int s0, int s1) throws Exception {
        // Another request may have finished the file while this one waited for the lock.
        if (e.plain().isFile()) return;
        int nSeg = BlobCrypto.segCount(e.size);
        File part = e.part();
        if (!part.isFile()) {
            // .part is preallocated to the plaintext size so segments can be written at i*SEG in
            // any order, and it starts with an empty map.
            try (RandomAccessFile r = new RandomAccessFile(part, "rw")) { r.setLength(e.size); }
            mapWrite(e, new BitSet());
        }
        BitSet m = mapRead(e);
        int s = s0;
        while (s <= s1) {
            // Ready segments are skipped; s..t is then the next stretch of consecutive missing
            // ones, fetched with a single request.
            if (m.get(s)) { s++; continue; }
            int t = s;
            while (t + 1 <= s1 && !m.get(t + 1)) t++;
            // склеиваем недостающий отрезок в один Range, не больше 8 сегментов
            if (t - s >= 8) t = s + 7;
            // Ciphertext segment i starts at i*(SEG+TAG); the end is clamped to the total
            // ciphertext size because the last segment is shorter.
            long from = (long) s * (BlobCrypto.SEG + BlobCrypto.TAG);
            long to = Math.min(BlobCrypto.cipherSize(e.size), (t + 1L) * (BlobCrypto.SEG + BlobCrypto.TAG)) - 1;
            byte[] enc = fetchRange(e, from, to);
            try (RandomAccessFile r = new RandomAccessFile(part, "rw")) {
                int off = 0;
                for (int i = s; i <= t; i++) {
                    // Every segment but the last is SEG+TAG bytes; the last takes whatever
                    // remains.
                    int segLen = Math.min(enc.length - off, BlobCrypto.SEG + BlobCrypto.TAG);
                    byte[] pt = BlobCrypto.openSeg(e.key, e.nonce, i, nSeg, enc, off, segLen);
                    r.seek((long) i * BlobCrypto.SEG);
                    r.write(pt);
                    off += segLen;
                    m.set(i);
                }
            }
            // The map is saved only after the whole run, so if decryption throws midway, nothing
            // from this run is recorded and it is fetched again later.
            mapWrite(e, m);
            s = t + 1;
        }
        // With every segment present, .part becomes the cache file through the same
        // delete-and-retry rename, and the map is removed.
        if (m.cardinality() >= nSeg) {
            if (!part.renameTo(e.plain())) { e.plain().delete(); part.renameTo(e.plain()); }
            e.map().delete();
        }
    }

    private byte[] fetchRange(Entry e, long from, long to) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(e.url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        if (e.auth != null && !e.auth.isEmpty()) c.setRequestProperty("Authorization", e.auth);
        c.setRequestProperty("Range", "bytes=" + from + "-" + to);
        int code = c.getResponseCode();
        // 206 means the Range was honored; 200 means the full body came back.
        if (code != 206 && code != 200) { c.disconnect(); throw new IOException("HTTP " + code); }
        ByteArrayOutputStream buf = new ByteArrayOutputStream((int) Math.min(Integer.MAX_VALUE, to - from + 1));
        try (InputStream in = c.getInputStream()) {
            byte[] tmp = new byte[65536];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
        }
        byte[] got = buf.toByteArray();
        if (code == 200) { // сервер проигнорировал Range — режем сами
            byte[] sub = new byte[(int) (to - from + 1)];
            System.arraycopy(got, (int) from, sub, 0, sub.length);
            return sub;
        }
        return got;
    }

    /**
     * Copies bytes a..b inclusive, stopping early at end of file.
     */
    private static void copyRange(File f, long a, long b, OutputStream out) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            r.seek(a);
            byte[] tmp = new byte[65536];
            long left = b - a + 1;
            int n;
            while (left > 0 && (n = r.read(tmp, 0, (int) Math.min(tmp.length, left))) > 0) {
                out.write(tmp, 0, n);
                left -= n;
            }
        }
    }
}
