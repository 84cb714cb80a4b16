package com.cyrerex.call;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Relay transport of a call: one TCP connection to the call relay, carrying Stealth frames under
 * the key derived from the relay's host. The first frame is the auth token of the user followed by
 * the call token; every later frame is a session frame.
 */
final class RelayLink implements MediaLink {

    private final String host, user, callToken;
    private final int port;
    private final byte[] key;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private final AtomicLong backlog = new AtomicLong();
    private final AtomicBoolean closeFired = new AtomicBoolean(false);
    private volatile boolean closed = false;
    private volatile OnFrame onFrame;
    private volatile OnClose onClose;
    private Socket sock;
    private Thread writer, reader;

    RelayLink(String host, int port, String user, String callToken) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.callToken = callToken;
        this.key = Stealth.frameKey(host);
    }

    @Override
    public void setCallbacks(OnFrame onFrame, OnClose onClose) {
        this.onFrame = onFrame;
        this.onClose = onClose;
    }

    /** Opens the connection within timeoutMs (else throws) and sends the auth frame. */
    void connect(int timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            byte[] auth = Stealth.authToken(user);
            byte[] tok = Crypto.utf8(callToken == null ? "" : callToken);
            byte[] first = new byte[auth.length + tok.length];
            System.arraycopy(auth, 0, first, 0, auth.length);
            System.arraycopy(tok, 0, first, auth.length, tok.length);
            s.getOutputStream().write(Stealth.encodeFrame(key, first));
        } catch (IOException e) {
            try { s.close(); } catch (IOException ignored) {}
            throw e;
        }
        sock = s;
        writer = new Thread(this::writeLoop, "prizrak-relay-tx");
        reader = new Thread(this::readLoop, "prizrak-relay-rx");
        writer.setDaemon(true);
        reader.setDaemon(true);
        writer.start();
        reader.start();
    }

    @Override
    public void send(byte[] frame) {
        if (closed || frame == null) return;
        backlog.addAndGet(frame.length);
        queue.add(frame);
    }

    @Override
    public long backlogBytes() { return backlog.get(); }

    private void writeLoop() {
        try {
            OutputStream out = sock.getOutputStream();
            while (!closed) {
                byte[] f = queue.take();
                out.write(Stealth.encodeFrame(key, f));
                backlog.addAndGet(-f.length);
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            fireClose("write: " + t.getMessage());
        }
    }

    private void readLoop() {
        Stealth.Decoder dec = new Stealth.Decoder(key, payload -> {
            OnFrame f = onFrame;
            if (f != null) f.onFrame(payload);
        });
        try {
            InputStream in = sock.getInputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) dec.feed(buf, n);
            fireClose("eof");
        } catch (Throwable t) {
            fireClose("read: " + t.getMessage());
        }
    }

    /** Reports the end once; not after a close() of our own. */
    private void fireClose(String reason) {
        if (closed || !closeFired.compareAndSet(false, true)) return;
        close();
        OnClose c = onClose;
        if (c != null) c.onClose(reason);
    }

    @Override
    public void close() {
        closed = true;
        queue.clear();
        backlog.set(0);
        if (writer != null) writer.interrupt();
        try { if (sock != null) sock.close(); } catch (IOException ignored) {}
    }
}
