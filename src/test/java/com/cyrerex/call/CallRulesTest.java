/*
 * Unit tests for the call transport pieces, run without a React host. The Stealth test writes
 * frames onto one byte stream, feeds it back in uneven slices and expects the same payloads;
 * changed bytes and a wrong key must throw. The Srtp test checks that protect and unprotect
 * round-trip and that a changed byte or another key is rejected. The Jitter test checks ordering,
 * dropping and flushing, and the UdpLink test talks to the link through a real loopback socket.
 * All of them share one KEY.
 */
package com.cyrerex.call;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CallRulesTest {
    /**
     * One key, made by hashing a single byte, so both ends of every round trip hold the same
     * bytes.
     */
    private static final byte[] KEY = Crypto.sha256(new byte[] {7});

    @Test
    public void stealthFramesSplitAnywhereDecodeInOrderAndTamperingFails() throws Exception {
        byte[] big = new byte[5000];
        Arrays.fill(big, (byte) 9);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Three frames go onto one stream: a short one, an empty one and a 5000-byte one, so the
        // decoder must handle a zero-length body and a body much larger than any slice.
        for (byte[] p : new byte[][] {{1, 2, 3}, {}, big}) wire.write(Stealth.encodeFrame(KEY, p));
        byte[] w = wire.toByteArray();
        List<byte[]> got = new ArrayList<>();
        Stealth.Decoder d = new Stealth.Decoder(KEY, got::add);
        // Slices of 7 bytes split headers and bodies at arbitrary points. copyOfRange pads the
        // last slice with zeros past the end, so the length argument caps what is read: for a
        // stream of 7k+r bytes the last call passes r.
        for (int i = 0; i < w.length; i += 7) d.feed(Arrays.copyOfRange(w, i, i + 7), Math.min(7, w.length - i));
        // The empty frame must still be delivered, and the three frames must come out in the order
        // they were written.
        assertEquals(3, got.size());
        assertArrayEquals(new byte[] {1, 2, 3}, got.get(0));
        assertArrayEquals(new byte[0], got.get(1));
        assertArrayEquals(big, got.get(2));

        byte[] f = Stealth.encodeFrame(KEY, new byte[] {1});
        // Flipping one bit of the last byte must make feed throw rather than deliver a changed
        // payload.
        f[f.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> new Stealth.Decoder(KEY, got::add).feed(f, f.length));
        // A frame sealed under frameKey("other") must be refused by a decoder holding KEY.
        byte[] g = Stealth.encodeFrame(Stealth.frameKey("other"), new byte[] {1});
        assertThrows(RuntimeException.class, () -> new Stealth.Decoder(KEY, got::add).feed(g, g.length));
    }

    @Test
    public void srtpOpensItsOwnPacketsAndRejectsAnyChangedByte() {
        // Bit 31 of the SSRC is set, so the equality check below catches any read that
        // sign-extends it.
        byte[] pkt = Srtp.protect(KEY, 5, 100, 0x80001234L, new byte[] {1, 2, 3});
        Srtp.Pkt p = Srtp.unprotect(KEY, pkt);
        assertEquals(5, p.idx);
        assertEquals(100, p.timestamp);
        assertEquals(0x80001234L, p.ssrc);
        assertArrayEquals(new byte[] {1, 2, 3}, p.payload);
        // Offsets near the start and at the very end are each flipped by one bit, and every one
        // must make unprotect throw.
        for (int i : new int[] {3, 7, 11, 12, pkt.length - 1}) {
            byte[] t = pkt.clone();
            t[i] ^= 1;
            assertThrows(RuntimeException.class, () -> Srtp.unprotect(KEY, t));
        }
        assertThrows(RuntimeException.class, () -> Srtp.unprotect(Crypto.sha256(KEY), pkt));
    }

    @Test
    public void jitterEmitsInOrderDropsLateAndSkipsAheadWhenFull() {
        List<Long> out = new ArrayList<>();
        // Capacity 3. After 1, 0, 1, 3, 4, 5, it has emitted only 0 and 1: 1 waits for 0, the
        // second 1 is dropped as a duplicate, and 3 to 5 are held while 2 is missing.
        Srtp.Jitter j = new Srtp.Jitter(p -> out.add(p.idx), 3);
        for (long i : new long[] {1, 0, 1, 3, 4, 5}) j.push(new Srtp.Pkt(i, 0, 0, null));
        assertEquals(Arrays.asList(0L, 1L), out);
        j.push(new Srtp.Pkt(6, 0, 0, null));
        j.push(new Srtp.Pkt(2, 0, 0, null));
        j.push(new Srtp.Pkt(8, 0, 0, null));
        // Once 6 arrives the held run 3 to 6 is out. The late 2 is dropped, and 8 stays buffered
        // because 7 is missing.
        assertEquals(Arrays.asList(0L, 1L, 3L, 4L, 5L, 6L), out);
        // flush releases what is still held, here the lone 8.
        j.flush();
        assertEquals(Arrays.asList(0L, 1L, 3L, 4L, 5L, 6L, 8L), out);
    }

    @Test
    public void udpLinkReassemblesFragmentsOutOfOrderAndKeepsMessagesApart() throws Exception {
        byte[] conn = {1, 2, 3, 4, 5, 6, 7, 8};
        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            UdpLink link = new UdpLink("127.0.0.1", peer.getLocalPort(), conn, null, 0, 0, frames::add, null);
            link.begin();
            DatagramPacket probe = new DatagramPacket(new byte[64], 64);
            // The link sends first, and this datagram gives the peer the address it replies to.
            peer.receive(probe);
            // a whole frame under another connId, then message 0x0107 in three parts mixed with 0x0207 (same low byte)
            byte[] stranger = QuicMimic.wrap(new byte[8], 0, QuicMimic.INNER_MEDIA, new byte[] {9, 0, 0, 1, 9});
            peer.send(new DatagramPacket(stranger, stranger.length, probe.getSocketAddress()));
            // Each row is {message id, part index, part count}. Message 0x207 completes on the
            // fifth send and 0x107 on the sixth, so 0x207 is expected first. Part 0 of 0x107 is
            // sent twice.
            int[][] order = {{0x107, 2, 3}, {0x207, 1, 2}, {0x107, 0, 3}, {0x107, 0, 3}, {0x207, 0, 2}, {0x107, 1, 3}};
            for (int[] o : order) {
                // Body layout: id low byte, id high byte, part index, part count, then two payload
                // bytes (the id's high byte and the part index). So 0x107 reassembles to {1,0,
                // 1,1, 1,2} and 0x207 to {2,0, 2,1}.
                byte[] body = {(byte) o[0], (byte) (o[0] >> 8), (byte) o[1], (byte) o[2], (byte) (o[0] >> 8), (byte) o[1]};
                byte[] pkt = QuicMimic.wrap(conn, 0, QuicMimic.INNER_MEDIA, body);
                peer.send(new DatagramPacket(pkt, pkt.length, probe.getSocketAddress()));
            }
            assertArrayEquals(new byte[] {2, 0, 2, 1}, frames.poll(5, TimeUnit.SECONDS));
            assertArrayEquals(new byte[] {1, 0, 1, 1, 1, 2}, frames.poll(5, TimeUnit.SECONDS));
            // No third frame may appear: neither the frame under the other connId nor the
            // duplicated part produces one.
            assertEquals(null, frames.poll(200, TimeUnit.MILLISECONDS));
            link.close();
        }
    }
}
