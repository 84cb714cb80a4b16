/*
 * Robolectric tests of PrizrakUdpModule with two harnesses against a PrizrakServer stub. Each side
 * calls udpStart with the stub's reflect port. Then either candidates are swapped so the sides
 * reach each other directly, or the stub's UDP relay is used. Frames go out and arrive as base64
 * strings on PrizrakUdpFrame events, and udpClose ends a link. The server and harnesses are
 * fields, so each test instance builds its own, and end closes both modules and the server.
 */
package com.cyrerex.call;

import android.util.Base64;

import com.cyrerex.stubs.PrizrakServer;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrizrakUdpModuleTest {
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
    private static final String SMALL = "aGVsbG8=";
    /**
     * A field initializer cannot throw checked exceptions, so start turns a startup failure into
     * an AssertionError.
     */
    private final PrizrakServer server = start();
    private final ReactHarness a = new ReactHarness(), b = new ReactHarness();
    private final PrizrakUdpModule ua = a.module("PrizrakUdp"), ub = b.module("PrizrakUdp");

    @After
    public void end() {
        ua.udpClose();
        ub.udpClose();
        server.close();
    }

    @Test
    public void twoPhonesPunchADirectPathSendFramesAndClose() throws Exception {
        ua.udpStart("127.0.0.1", server.reflectPort(), KEY, null, 0, 0);
        ub.udpStart("127.0.0.1", server.reflectPort(), KEY, null, 0, 0);
        // Each side's list is passed on only after it holds the reflexive address, so the peer
        // receives a usable entry.
        String ca = reflexive(ua), cb = reflexive(ub);
        ua.udpAddPeerCandidates(cb);
        ub.udpAddPeerCandidates(ca);
        assertEquals("direct", a.awaitEvent("PrizrakUdpReady", 10_000));
        assertEquals("direct", b.awaitEvent("PrizrakUdpReady", 10_000));

        // A 2500-byte frame, random from a fixed seed, is sent after a small one. B must get both,
        // in send order.
        byte[] big = new byte[2500];
        new Random(1).nextBytes(big);
        String bigB64 = Base64.encodeToString(big, Base64.NO_WRAP);
        ua.udpSend(SMALL);
        ua.udpSend(bigB64);
        ub.udpSend(SMALL);
        assertEquals(SMALL, a.awaitEvent("PrizrakUdpFrame", 10_000));
        waitFor(() -> b.events("PrizrakUdpFrame").size() == 2);
        assertEquals(Arrays.asList(SMALL, bigB64), b.events("PrizrakUdpFrame"));

        ua.udpClose();
        // After close the candidate list is empty, and a send from the closed module must add no
        // frame at B within 300 ms.
        assertEquals("", candidates(ua));
        ua.udpSend(SMALL);
        Thread.sleep(300);
        assertEquals(2, b.events("PrizrakUdpFrame").size());
    }

    @Test
    public void withoutPeerCandidatesFramesCrossTheRelayAndABadKeyIsAnError() throws Exception {
        // Both sides get relay settings and no peer candidates, so each must report ready on the
        // relay.
        ua.udpStart("127.0.0.1", server.reflectPort(), KEY, "127.0.0.1", server.udpRelayPort(), 100);
        ub.udpStart("127.0.0.1", server.reflectPort(), KEY, "127.0.0.1", server.udpRelayPort(), 100);
        assertEquals("relay", a.awaitEvent("PrizrakUdpReady", 10_000));
        assertEquals("relay", b.awaitEvent("PrizrakUdpReady", 10_000));
        ua.udpSend(SMALL);
        assertEquals(SMALL, b.awaitEvent("PrizrakUdpFrame", 10_000));
        ub.udpSend(SMALL);
        assertEquals(SMALL, a.awaitEvent("PrizrakUdpFrame", 10_000));

        // Restarting A with this key must raise PrizrakUdpError and leave no candidates.
        ua.udpStart("127.0.0.1", server.reflectPort(), "AAE=", null, 0, 0);
        a.awaitEvent("PrizrakUdpError", 1000);
        assertEquals("", candidates(ua));
    }

    /** The candidates once the reflect server has told the link its reflexive 127.0.0.1:port. */
    private static String reflexive(PrizrakUdpModule m) {
        String[] c = {""};
        waitFor(() -> (c[0] = candidates(m)).matches("(?s).*\\b127\\.0\\.0\\.1:\\d+"));
        return c[0];
    }

    private static String candidates(PrizrakUdpModule m) {
        TestPromise p = new TestPromise();
        m.udpCandidates(p);
        return (String) p.await();
    }

    private static PrizrakServer start() {
        try { return PrizrakServer.start(0, 0, 0, 0); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void waitFor(java.util.function.BooleanSupplier cond) {
        // Same ten-second polling loop as in the call module test, idling the harness between
        // checks.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ReactHarness.idle();
        }
    }
}
