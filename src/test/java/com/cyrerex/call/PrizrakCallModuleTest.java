/*
 * Robolectric tests that drive PrizrakCallModule through ReactHarness against a local
 * PrizrakServer stub. connectBoth joins two harnesses to one call over the relay. The tests then
 * read the path, stats and state events and the traffic counters from getTraffic, hang up, cut the
 * direct path, and check rejects for a bad key and for a closed port. end hangs up whichever
 * harnesses were made and closes the server.
 */
package com.cyrerex.call;

import com.cyrerex.stubs.PrizrakServer;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrizrakCallModuleTest {
    /**
     * A well-formed key of 64 hex digits, unlike the "zz" used to provoke call_key.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
    private PrizrakServer server;
    private ReactHarness a, b;

    @After
    public void end() {
        // Harnesses a test never created stay null and are skipped.
        for (ReactHarness rn : new ReactHarness[] {a, b}) if (rn != null) call(rn).hangup(null);
        if (server != null) server.close();
    }

    @Test
    public void voiceCallOverTheRelayCountsTrafficAndEndsOnHangup() throws Exception {
        connectBoth();
        // Counters are taken before the stats wait, so the comparison below requires both
        // directions on both sides to grow while the call runs.
        ReadableMap ta = traffic(a), tb = traffic(b);
        for (ReactHarness rn : new ReactHarness[] {a, b}) {
            assertEquals("relay", ((ReadableMap) rn.events("PrizrakCallPath").get(0)).getString("path"));
            // Waits until some stats event carries an rtt of zero or more.
            waitFor(() -> rn.events("PrizrakCallStats").stream().anyMatch(s -> ((ReadableMap) s).getInt("rtt") >= 0));
        }
        ReadableMap ta2 = traffic(a), tb2 = traffic(b);
        assertTrue(ta2.getDouble("rx") > ta.getDouble("rx") && ta2.getDouble("tx") > ta.getDouble("tx"));
        assertTrue(tb2.getDouble("rx") > tb.getDouble("rx") && tb2.getDouble("tx") > tb.getDouble("tx"));

        // Hangup is on B only. A must see a second state event, closed with reason eof.
        call(b).hangup(new TestPromise());
        waitFor(() -> a.events("PrizrakCallState").size() == 2);
        ReadableMap closed = (ReadableMap) a.events("PrizrakCallState").get(1);
        assertEquals("closed", closed.getString("state"));
        assertEquals("eof", closed.getString("reason"));
    }

    @Test
    public void bothSidesMoveToTheDirectPathAndBackToTheRelayWhenItIsCut() throws Exception {
        connectBoth();
        // Both sides must first report the direct path, after their initial relay event.
        for (ReactHarness rn : new ReactHarness[] {a, b}) waitFor(() -> paths(rn).contains("direct"));
        framesArrive();
        // The direct path is cut: B's socket dies at once, A hears nothing from B any more.
        DatagramSocket bSock = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(call(b), "session"), "rndz"), "sock");
        bSock.close();
        // Each side's path history must read exactly relay, direct, relay.
        for (ReactHarness rn : new ReactHarness[] {a, b}) waitFor(() -> paths(rn).equals(Arrays.asList("relay", "direct", "relay")));
        framesArrive();
        // A still has only its connected state event, so falling back to the relay did not close
        // the call.
        assertEquals(1, a.events("PrizrakCallState").size());
    }

    @Test
    public void badKeyAndUnreachableRelayRejectAndControlsWithoutACallDoNothing() throws Exception {
        a = new ReactHarness();
        PrizrakCallModule m = call(a);
        m.setMuted(true);
        m.setSpeaker(true);
        m.switchCamera();
        // Mute, speaker and camera switch with no call must emit no event at all.
        assertTrue(a.events.isEmpty());

        TestPromise bad = new TestPromise();
        // The "zz" key must be refused as call_key before any connection attempt matters.
        m.connect("127.0.0.1", 1, "u", "t", "c1", "zz", false, "vp8", bad);
        assertEquals("call_key", bad.awaitReject());

        int port;
        // Binding port 0 and closing the socket leaves a port that is most likely not listening,
        // so connect rejects call_connect and a closed state event follows.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
        TestPromise down = new TestPromise();
        m.connect("127.0.0.1", port, "u", "t", "c1", KEY, false, "vp8", down);
        assertEquals("call_connect", down.awaitReject());
        assertEquals("closed", ((ReadableMap) a.awaitEvent("PrizrakCallState", 1000)).getString("state"));
    }

    /** Two phones join one call on the relay; both are connected. */
    private void connectBoth() throws Exception {
        server = PrizrakServer.start(0, 0, 8811, 0);
        a = new ReactHarness();
        b = new ReactHarness();
        for (ReactHarness rn : new ReactHarness[] {a, b}) {
            TestPromise p = new TestPromise();
            call(rn).connect("127.0.0.1", server.relayPort(), "user", "token", "call-1", KEY, false, "vp8", p);
            // Each side must resolve true and emit connected as its first state event before the
            // next side joins.
            assertEquals(true, p.await());
            assertEquals("connected", ((ReadableMap) rn.events("PrizrakCallState").get(0)).getString("state"));
        }
    }

    private static PrizrakCallModule call(ReactHarness rn) { return rn.module("PrizrakCall"); }

    private static List<String> paths(ReactHarness rn) {
        return rn.events("PrizrakCallPath").stream().map(e -> ((ReadableMap) e).getString("path")).collect(Collectors.toList());
    }

    /** Session frames keep coming in over the path in use. */
    private void framesArrive() {
        double rx = traffic(a).getDouble("rx");
        // Passes once A's received byte count rises above the value read on entry.
        waitFor(() -> traffic(a).getDouble("rx") > rx);
    }

    private static ReadableMap traffic(ReactHarness rn) {
        TestPromise p = new TestPromise();
        call(rn).getTraffic(p);
        return (ReadableMap) p.await();
    }

    private static void waitFor(BooleanSupplier cond) {
        // Polls for up to ten seconds, letting the harness idle between checks, and fails with
        // "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ReactHarness.idle();
        }
    }
}
