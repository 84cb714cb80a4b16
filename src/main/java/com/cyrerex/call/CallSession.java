/*
 * Runs one media call over a MediaLink. start opens a relay link, sends a JSON hello carrying the
 * call id, attaches the audio and video encoder sinks (which feed sendMedia), starts the control
 * timer and tries a Rendezvous for a direct path. Outgoing payloads are sealed by Srtp.protect
 * under the media key, and media packets are kept for retransmission. Incoming frames enter
 * onLinkFrame: control payloads are handled at once, while media is loss-tracked and reordered by
 * the jitter buffer into onOrdered. stop clears active first, so later sends and timer ticks
 * return early.
 */
package com.cyrerex.call;

import android.os.SystemClock;

import com.cyrerex.audio.PrizrakAudioModule;
import com.cyrerex.video.PrizrakVideoModule;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CallSession {

    /**
     * Each counted frame adds its length plus 8; for example, a 100-byte packet adds 108.
     */
    private static final int FRAME_OVERHEAD = 8;

    /**
     * These are process-wide totals shared by every session, and nothing in this class resets
     * them.
     */
    public static final AtomicLong TRAFFIC_TX = new AtomicLong();
    public static final AtomicLong TRAFFIC_RX = new AtomicLong();

    /**
     * A null packet is skipped, so it is neither counted nor thrown on.
     */
    private static void countTx(byte[] pkt) {
        if (pkt != null) {
            TRAFFIC_TX.addAndGet(pkt.length + FRAME_OVERHEAD);
        }
    }

    /**
     * onStats receives the per-mille loss from tickReport (0 to 1000) and the bitrate in kbps, or
     * 0 for audio-only calls.
     */
    public interface Listener {
        void onConnected();
        void onClosed(String reason);
        void onStats(int lossPct, int bitrateKbps);
        void onPath(String path);
    }

    private Listener listener;

    private byte[] mediaKey;
    private volatile MediaLink link;
    /**
     * Media packets use this random ssrc, and control packets use ssrc + 1 (int overflow wraps),
     * so the two streams stay apart.
     */
    private int ssrc;
    private int ctrlSsrc;

    /**
     * idx numbers media packets and also keys retx. ctrlIdx is a separate counter, so control
     * sends never leave gaps in the media indices that the peer tracks.
     */
    private final AtomicInteger idx = new AtomicInteger(0);
    private final AtomicInteger ctrlIdx = new AtomicInteger(0);
    private boolean video;

    /**
     * These are set from the peer's video-config payload and used for every later decode.
     */
    private volatile String remoteCodec = "vp8";
    private volatile boolean sentAudioCfg = false;
    private volatile boolean sentVideoCfg = false;
    private long audioSeq = 0;
    private long videoSeq = 0;
    private volatile int remoteW = 640, remoteH = 480;
    private volatile boolean active = false;

    /**
     * The jitter buffer is built in start with depth 16 for video calls and 8 otherwise.
     */
    private Srtp.Jitter jitter;
    private Timer ctrlTimer;
    private String reflectHost;

    /**
     * This stays -1 until the first pong arrives.
     */
    public volatile int rttMs = -1;

    private String videoCodec = "vp8";
    /**
     * This is true only after a keyframe has been decoded. Gaps and decoder drops clear it, and
     * delta frames are discarded while it is false.
     */
    private volatile boolean videoReady = false;

    private volatile boolean needKeyframe = false;
    private long lastPliMs = 0;
    /**
     * The bitrate is in bits per second. It starts at 500 kbps and the adapt methods keep it
     * between 150 kbps and 1 Mbps.
     */
    private int curBitrate = 500000;
    private int goodStreak = 0, backlogStreak = 0;

    /**
     * Uses the peer's reported loss in per-mille. Above 50 the rate is cut by 20%, for example
     * 500000 to 400000. Three reports in a row below 10 raise it by 10%, for example 500000 to
     * 550000. Anything in between resets the streak.
     */
    private void adapt(int lossPermille) {
        if (!video) {
            return;
        }
        int cur = curBitrate;
        if (lossPermille > 50) {
            curBitrate = Math.max(150_000, (int) (curBitrate * 0.8));
            goodStreak = 0;
        } else if (lossPermille < 10) {
            if (++goodStreak >= 3) {
                curBitrate = Math.min(1_000_000, (int) (curBitrate * 1.1));
                goodStreak = 0;
            }
        } else {
            goodStreak = 0;
        }
        // The old rate is passed so the native encoder is called only when the value actually
        // changed.
        applyBitrate(cur);
    }

    /**
     * Runs every 250 ms. More than 64000 queued bytes cuts the rate to 60% (500000 becomes
     * 300000). Two ticks in a row under 16000 raise it by 12%.
     */
    private void adaptByBacklog() {
        if (!video) return;
        MediaLink l = link;
        if (l == null) return;
        long b = l.backlogBytes();
        int cur = curBitrate;
        if (b > 64_000) {
            curBitrate = Math.max(150_000, (int) (curBitrate * 0.6));
            backlogStreak = 0;
        } else if (b < 16_000) {
            if (++backlogStreak >= 2) {
                curBitrate = Math.min(1_000_000, (int) (curBitrate * 1.12));
                backlogStreak = 0;
            }
        } else {
            backlogStreak = 0;
        }
        applyBitrate(cur);
    }

    private void applyBitrate(int cur) {
        if (curBitrate != cur) {
            PrizrakVideoModule m = PrizrakVideoModule.instance;
            if (m != null) {
                m.setBitrateNative(curBitrate);
            }
        }
    }

    // Control subtypes: 1 PLI, 2 NACK, 3 loss report, 4 candidates, 5 ping, 6 pong
    private void handleControl(byte[] pt) {
        int sub = Packet.ctrlSubtype(pt);
        // A ping is answered by echoing its bytes with the subtype byte set to 6, so the sender's
        // 4-byte timestamp comes back unchanged.
        if (sub == 5 && pt.length >= 6) {
            byte[] r = pt.clone();
            r[1] = 6;
            sendCtrl(r);
            return;
        }
        if (sub == 6 && pt.length >= 6) {
            // Subtracting modulo 2^32 survives counter wrap: a ping sent at 0xFFFFFFF0 with now at
            // 0x00000010 gives 32 ms. Results of 60 s or more are discarded.
            long nonce = ((pt[2] & 0xFFL) << 24) | ((pt[3] & 0xFFL) << 16) | ((pt[4] & 0xFFL) << 8) | (pt[5] & 0xFFL);
            long now = SystemClock.elapsedRealtime() & 0xFFFFFFFFL;
            long rtt = (now - nonce) & 0xFFFFFFFFL;
            if (rtt < 60_000) {
                rttMs = (int) rtt;
            }
            return;
        }
        if (sub == Packet.CTRL_PLI) {
            PrizrakVideoModule m = PrizrakVideoModule.instance;
            if (m != null) {
                m.requestKeyframeNative();
            }
            return;
        }
        if (sub == Packet.CTRL_NACK) {
            // Resends the exact stored protected bytes with their original index. Indices already
            // evicted from retx are skipped silently.
            long[] seqs = Packet.parseNack(pt);
            MediaLink l = link;
            for (long seq : seqs) {
                byte[] p;
                // retx is locked because sendMedia and this handler both touch it.
                synchronized (retx) {
                    p = retx.get(seq);
                }
                if (p != null && l != null) {
                    countTx(p);
                    l.send(p);
                }
            }
            return;
        }
        if (sub == Packet.CTRL_REPORT) {
            adapt(Packet.parseReport(pt));
            return;
        }
        // The peer's addresses go to the Rendezvous, which may then call onDirectReady.
        if (sub == Packet.CTRL_CAND) {
            Rendezvous rv = rndz;
            if (rv != null) {
                rv.addPeerCandidates(Packet.parseCand(pt));
            }
        }
    }

    /**
     * This is null when Rendezvous setup threw, and after stop.
     */
    private Rendezvous rndz;
    private volatile boolean direct = false;
    private int candSendCount = 0;

    /**
     * Every frame counts toward received traffic even if it fails to decrypt. Any error drops the
     * frame silently. Control payloads skip loss tracking and the jitter buffer because they use
     * their own index space.
     */
    public void onLinkFrame(byte[] frame) {
        if (frame != null) {
            TRAFFIC_RX.addAndGet(frame.length + FRAME_OVERHEAD);
        }
        try {
            Srtp.Pkt p = Srtp.unprotect(mediaKey, frame);
            if (Packet.type(p.payload) == Packet.CTRL) {
                handleControl(p.payload);
            } else {
                trackLoss(p.idx);
                jitter.push(p);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * stop runs first, so the session is already inactive when the listener hears onClosed.
     */
    public void onLinkClose(String reason) {
        Listener l = listener;
        stop();
        if (l != null) {
            l.onClosed(reason);
        }
    }

    /**
     * Switches sending to the Rendezvous at most once per direct session. The relay link stays
     * open, and the direct link's close callback falls back to it instead of ending the call.
     */
    public void onDirectReady() {
        if (direct || !active) {
            return;
        }
        Rendezvous r = rndz;
        if (r == null) {
            return;
        }
        direct = true;
        r.setCallbacks(this::onLinkFrame, (String reason) -> onDirectClose(reason));
        link = r;
        Listener l = listener;
        if (l != null) {
            l.onPath("direct");
        }
    }

    public void onDirectClose(String reason) {
        if (!active) {
            return;
        }
        direct = false;
        // Sending returns to the relay that start kept in relayLink.
        link = relayLink;
        Listener l = listener;
        if (l != null) {
            l.onPath("relay");
        }
    }

    /**
     * This is held apart from link so the call can fall back to it and so stop can close it.
     */
    private MediaLink relayLink;

    // Payload types: 1 audio, 2 video config, 3 video
    public void onOrdered(Srtp.Pkt p) {
        // Called by the jitter buffer in order. Audio goes straight to Opus playback starting at
        // the data offset.
        byte[] pt = p.payload;
        int t = Packet.type(pt);
        if (t == Packet.A_CHUNK) {
            PrizrakAudioModule m = PrizrakAudioModule.instance;
            if (m != null) {
                m.playOpus(pt, Packet.dataOffset(), pt.length - Packet.dataOffset());
            }
        } else if (t == Packet.V_CHUNK) {
            // Delta frames that arrive before a keyframe are dropped, and a PLI is flagged for the
            // next tick.
            boolean key = Packet.isKey(pt);
            if (key) {
                videoReady = true;
            } else if (!videoReady) {
                needKeyframe = true;
                return;
            }
            PrizrakVideoModule m = PrizrakVideoModule.instance;
            if (m != null) {
                int off = Packet.dataOffset();
                // The header is stripped into a fresh array because decodeFrameBytes takes a whole
                // array.
                byte[] data = new byte[pt.length - off];
                System.arraycopy(pt, off, data, 0, data.length);
                m.decodeFrameBytes(data, key, remoteW, remoteH, remoteCodec);
            }
        } else if (t == Packet.V_CONFIG) {
            int[] wh = Packet.parseVideoConfig(pt);
            if (wh != null) {
                remoteW = wh[0];
                remoteH = wh[1];
            }
            remoteCodec = Packet.parseVideoCodec(pt);
        }
    }

    /**
     * Control packets use ctrlIdx as both index and RTP timestamp, and they are not stored in
     * retx, so a NACK can never resend them.
     */
    private void sendCtrl(byte[] pt) {
        MediaLink l = link;
        if (l == null || !active) {
            return;
        }
        long c = ctrlIdx.getAndIncrement() & 0xFFFFFFFFL;
        byte[] pkt = Srtp.protect(mediaKey, c, c, ctrlSsrc & 0xFFFFFFFFL, pt);
        countTx(pkt);
        l.send(pkt);
    }

    public void sendMedia(byte[] pt) {
        MediaLink l = link;
        if (l == null || !active) {
            return;
        }
        // The index also gives the RTP timestamp, i * 20 mod 2^32 (index 3 gives 60). The packet
        // is stored in retx before it is sent, so an early NACK can still find it.
        long i = idx.getAndIncrement();
        long c = i & 0xFFFFFFFFL;
        long rtp = (i * 20L) & 0xFFFFFFFFL;
        byte[] pkt = Srtp.protect(mediaKey, c, rtp, ssrc & 0xFFFFFFFFL, pt);
        synchronized (retx) {
            retx.put(c, pkt);
        }
        countTx(pkt);
        l.send(pkt);
    }

    private static final int RETX_CAP = 300;
    /**
     * The map keeps insertion order, so the oldest sent packet is evicted once more than 300 are
     * held.
     */
    private final LinkedHashMap<Long, byte[]> retx = new LinkedHashMap<Long, byte[]>(512, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > RETX_CAP;
        }
    };
    /**
     * rxMaxIdx is -1 until the first media packet. The lastRep fields snapshot the counters at the
     * previous report so each report covers only one second.
     */
    private long rxMaxIdx = -1;
    private long rxCount = 0;
    private long lastRepMax = 0;
    private long lastRepCount = 0;
    /**
     * The set is sorted, so NACKs ask for the oldest gaps first.
     */
    private final TreeSet<Long> missing = new TreeSet<>();

    /**
     * A daemon Timer runs both tasks on its single thread: the NACK tick every 250 ms and the
     * report tick every second.
     */
    private void startCtrlTimer() {
        ctrlTimer = new Timer("prizrak-call-ctrl", true);
        ctrlTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickNack();
            }
        }, 250L, 250L);
        ctrlTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickReport();
            }
        }, 1000L, 1000L);
    }

    public void tickNack() {
        if (!active) {
            return;
        }
        try {
            // A video call keeps requesting a keyframe until one has been decoded.
            if (video && !videoReady) {
                needKeyframe = true;
            }
            PrizrakVideoModule vm = PrizrakVideoModule.instance;
            if (video && vm != null && vm.consumeDecodeDropped()) {
                videoReady = false;
                needKeyframe = true;
            }
            if (needKeyframe) {
                long now = System.currentTimeMillis();
                // PLIs are limited to one per 500 ms by wall-clock time. While limited,
                // needKeyframe stays set so the next tick retries.
                if (now - lastPliMs > 500L) {
                    lastPliMs = now;
                    needKeyframe = false;
                    sendCtrl(Packet.pli());
                }
            }
            List<Long> ask = new ArrayList<>();
            synchronized (this) {
                // Takes at most 32 gaps within 100 of the highest index. With rxMaxIdx at 500,
                // indices 400 to 499 qualify and 399 is skipped. Older gaps stay until the report
                // prune.
                for (Long s : missing) {
                    if (rxMaxIdx - s <= 100) {
                        ask.add(s);
                    }
                    if (ask.size() >= 32) {
                        break;
                    }
                }
            }
            if (!ask.isEmpty()) {
                long[] a = new long[ask.size()];
                for (int i = 0; i < a.length; i++) a[i] = ask.get(i);
                sendCtrl(Packet.nack(a));
            }
            adaptByBacklog();
        } catch (Throwable ignore) {
        }
    }

    public void tickReport() {
        if (!active) {
            return;
        }
        try {
            // The low 32 bits of elapsedRealtime go big-endian into bytes 2 to 5, where the pong
            // handler reads them back.
            long nowMs = SystemClock.elapsedRealtime() & 0xFFFFFFFFL;
            byte[] ping = new byte[6];
            ping[0] = Packet.CTRL;
            ping[1] = 5;
            ping[2] = (byte) (nowMs >>> 24);
            ping[3] = (byte) (nowMs >>> 16);
            ping[4] = (byte) (nowMs >>> 8);
            ping[5] = (byte) nowMs;
            sendCtrl(ping);
            long interval;
            long recvd;
            synchronized (this) {
                // interval is how far the highest index advanced, and recvd is how many packets
                // arrived. Gaps more than 200 behind the maximum are pruned here.
                long curMax = rxMaxIdx;
                long curCount = rxCount;
                interval = curMax - lastRepMax;
                recvd = curCount - lastRepCount;
                lastRepMax = curMax;
                lastRepCount = curCount;
                if (curMax > 200) {
                    missing.headSet(curMax - 200).clear();
                }
            }
            Rendezvous rv = rndz;
            // Candidates are sent on at most five report ticks while the call is not on a direct
            // path.
            if (rv != null && !direct && candSendCount < 5) {
                candSendCount++;
                sendCtrl(Packet.cand(rv.candidates()));
            }
            // With no progress, no report is sent and the listener gets zero loss.
            if (interval <= 0) {
                Listener l = listener;
                if (l != null) {
                    l.onStats(0, video ? curBitrate / 1000 : 0);
                }
                return;
            }
            // For example, interval 50 with 45 received gives 5 lost and bp 100 (10%). Late and
            // duplicate packets can make recvd exceed interval, so the loss is clamped to 0.
            long lost = interval - recvd;
            if (lost < 0) {
                lost = 0;
            }
            int bp = (int) Math.min(1000, lost * 1000 / interval);
            sendCtrl(Packet.report(bp));
            Listener l = listener;
            if (l != null) {
                l.onStats(bp, video ? curBitrate / 1000 : 0);
            }
        } catch (Throwable ignore) {
        }
    }

    // Records gaps (up to 128 behind the new maximum) for NACKs; a gap also forces a keyframe.
    private synchronized void trackLoss(long i) {
        // Late and duplicate packets also count, which is why loss is clamped in tickReport.
        rxCount++;
        if (rxMaxIdx < 0) {
            rxMaxIdx = i;
            return;
        }
        if (i > rxMaxIdx) {
            // Only the last 128 positions are recorded, so a long jump still keeps its recent gaps.
            long g = Math.max(rxMaxIdx, i - 129) + 1;
            while (g < i) {
                if (i - g > 128) {
                    break;
                }
                missing.add(g);
                g++;
            }
            if (i - rxMaxIdx > 1) {
                needKeyframe = true;
                videoReady = false;
            }
            rxMaxIdx = i;
        } else {
            // A late arrival fills its gap, and a duplicate leaves the set unchanged.
            missing.remove(i);
        }
    }

    private final PrizrakVideoModule.FrameSink videoSink = new PrizrakVideoModule.FrameSink() {
        @Override
        public void onVideo(boolean key, byte[] data, int off, int len) {
            // Frames are dropped until the config has been sent, so the peer learns the size and
            // codec first.
            if (!active || !sentVideoCfg) {
                return;
            }
            long c = videoSeq++;
            // Each frame advances the timestamp by 66000, and each audio chunk below advances it
            // by 20000.
            sendMedia(Packet.chunk(true, key, c * 66_000.0, data, off, len));
        }

        @Override
        public void onVideoConfig(int w, int h) {
            sendMedia(Packet.videoConfig(videoCodec, w, h));
            sentVideoCfg = true;
        }
    };

    private final PrizrakAudioModule.OpusSink audioSink = new PrizrakAudioModule.OpusSink() {
        @Override
        public void onOpus(byte[] data, int off, int len) {
            if (!active) {
                return;
            }
            // The audio config is sent once, just before the first Opus chunk.
            if (!sentAudioCfg) {
                sendMedia(Packet.audioConfig(48000, 1));
                sentAudioCfg = true;
            }
            long c = audioSeq++;
            sendMedia(Packet.chunk(false, true, c * 20_000.0, data, off, len));
        }
    };

    /**
     * The order matters: active becomes true only after connect(12000) returns, so a failed
     * connect leaves the session inactive. A Rendezvous failure is swallowed and the call stays on
     * the relay. Only "h264" selects h264 for videoCodec, but the raw codec string is what goes to
     * capture.
     */
    public void start(String host, int port, String user, String callToken, String callId,
                      byte[] key, boolean withVideo, String codec, Listener l) throws Exception {
        mediaKey = key;
        video = withVideo;
        videoCodec = "h264".equals(codec) ? "h264" : "vp8";
        listener = l;
        SecureRandom rnd = new SecureRandom();
        ssrc = rnd.nextInt();
        ctrlSsrc = ssrc + 1;
        jitter = new Srtp.Jitter(new Srtp.OnOrdered() {
            @Override
            public void onOrdered(Srtp.Pkt p) {
                CallSession.this.onOrdered(p);
            }
        }, withVideo ? 16 : 8);
        reflectHost = host;
        RelayLink rl = new RelayLink(host, port, user, callToken);
        rl.setCallbacks(this::onLinkFrame, new MediaLink.OnClose() {
            @Override
            public void onClose(String reason) {
                CallSession.this.onLinkClose(reason);
            }
        });
        link = rl;
        relayLink = rl;
        rl.connect(12000);
        active = true;
        // The hello is sent as plain JSON bytes without protect, before any media.
        byte[] hello = Crypto.utf8("{\"callId\":\"" + callId + "\"}");
        countTx(hello);
        link.send(hello);
        PrizrakAudioModule am = PrizrakAudioModule.instance;
        if (am != null) {
            am.attachSink(audioSink);
            am.startNative();
            am.setSpeakerNative(video);
        }
        if (video) {
            PrizrakVideoModule vm = PrizrakVideoModule.instance;
            if (vm != null) {
                vm.attachSink(videoSink);
                vm.startCaptureNative("front", codec);
            }
        }
        startCtrlTimer();
        try {
            rndz = new Rendezvous(reflectHost, key, new Rendezvous.OnReady() {
                @Override
                public void onReady() {
                    CallSession.this.onDirectReady();
                }
            });
            rndz.begin();
        } catch (Throwable t) {
            rndz = null;
        }
        if (l != null) {
            l.onConnected();
            l.onPath("relay");
        }
    }

    /**
     * Each resource is null-checked before release and then cleared.
     */
    public void stop() {
        active = false;
        if (ctrlTimer != null) {
            try {
                ctrlTimer.cancel();
            } catch (Throwable ignore) {
            }
            ctrlTimer = null;
        }
        if (rndz != null) {
            try {
                rndz.close();
            } catch (Throwable ignore) {
            }
            rndz = null;
        }
        synchronized (retx) {
            retx.clear();
        }
        PrizrakAudioModule am = PrizrakAudioModule.instance;
        if (am != null) {
            am.stopNative();
        }
        if (video) {
            PrizrakVideoModule vm = PrizrakVideoModule.instance;
            if (vm != null) {
                vm.stopCaptureNative();
            }
        }
        // link is nulled before the relay closes, so concurrent sends return instead of using a
        // closing link.
        link = null;
        MediaLink l = relayLink;
        relayLink = null;
        if (l != null) {
            try {
                l.close();
            } catch (Throwable ignore) {
            }
        }
        if (jitter != null) {
            jitter.flush();
        }
    }

    /**
     * This and the next two methods forward to the native modules and do nothing when no instance
     * exists.
     */
    public void setMuted(boolean m) {
        PrizrakAudioModule am = PrizrakAudioModule.instance;
        if (am != null) {
            am.setMutedNative(m);
        }
    }

    public void setSpeaker(boolean onSpk) {
        PrizrakAudioModule am = PrizrakAudioModule.instance;
        if (am != null) {
            am.setSpeakerNative(onSpk);
        }
    }

    public void switchCamera() {
        PrizrakVideoModule vm = PrizrakVideoModule.instance;
        if (vm != null) {
            vm.switchCameraNative();
        }
    }

    /**
     * The constructor sets nothing; all setup happens in start.
     */
    public CallSession() {
    }
}
