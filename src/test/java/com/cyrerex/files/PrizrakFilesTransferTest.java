/*
 * Robolectric tests that drive the PrizrakFiles module through a ReactHarness against a
 * PrizrakServer started before each test and closed after it. They cover encrypted upload in chunk
 * requests, download-and-decrypt, image fetch with and without a token, the local media server
 * answering Range requests, and BlobCrypto's segment arithmetic. The upload and serve helpers
 * chain module calls and return what the next step needs: the upload result map feeds
 * blobFetchDecrypt and mediaServe with its mediaId, hex key and nonce. Every check reads requests
 * the server logged, events the harness collected, or files the returned uris point to.
 */
package com.cyrerex.files;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.cyrerex.stubs.PrizrakServer;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 29-32: encrypted download, upload and the local media server against the stubs backend. */
@RunWith(RobolectricTestRunner.class)
public class PrizrakFilesTransferTest {
    private ReactHarness rn;
    private PrizrakFilesModule files;
    private PrizrakServer server;

    @Before public void setUp() throws Exception {
        rn = new ReactHarness();
        files = rn.module("PrizrakFiles");
        // A fresh server per test keeps its request log and token requirement from leaking between
        // tests.
        server = PrizrakServer.start(0, 0, 0, 0);
    }

    @After public void tearDown() { server.close(); }

    @Test public void uploadEncryptedInPartsThenBlobFetchDecryptGivesTheBytesBack() throws Exception {
        // Each size is a full upload-then-download round trip; the request log is cleared between
        // them so the chunk checks see only that size's requests.
        for (int n : new int[] {300_000, 2_300_000}) { // one worker, then three
            byte[] data = bytes(n);
            ReadableMap up = upload(data, "up" + n);
            // Uploads report enc 2, the segmented format that blobFetchDecrypt and mediaServe are
            // later asked to read.
            assertEquals(2, up.getInt("enc"));
            assertEquals(n, up.getDouble("size"), 0);
            // The last progress event must reach 100, so a run that stops at a partial percentage
            // fails here.
            assertEquals(100, last(rn.events("PrizrakUploadProgress")));
            // ct is the ciphertext length; for 300000 bytes it is 300048, sent as one 262144-byte
            // chunk and one 37904-byte chunk.
            long ct = BlobCrypto.cipherSize(n), sum = 0;
            for (String r : server.requests) {
                if (!r.contains("/media/chunk?")) continue;
                // Each logged chunk request carries its offset as an off= query parameter and ends
                // with a space and the body length.
                long off = Long.parseLong(r.replaceAll(".*&off=(\\d+).*", "$1"));
                long len = Long.parseLong(r.substring(r.lastIndexOf(' ') + 1));
                // Every chunk is 256 KiB except the last, which carries whatever remains of the
                // ciphertext.
                assertEquals(Math.min(256 * 1024, ct - off), len);
                sum += len;
            }
            // The chunk lengths must add up to the whole ciphertext, so a skipped or repeated
            // chunk fails.
            assertEquals(ct, sum);
            server.requests.clear();

            TestPromise p = new TestPromise();
            // The arguments are url, token (none), hex key, hex nonce, output name, format 2 and
            // the plaintext size.
            files.blobFetchDecrypt(server.mediaUrl(up.getString("mediaId")), null, up.getString("key"),
                up.getString("nonce"), "dl" + n, 2, n, p);
            assertArrayEquals(data, read(((ReadableMap) p.await()).getString("uri")));
            assertEquals(100, last(rn.events("PrizrakDownloadProgress")));
        }
    }

    /**
     * The source stream blocks on the latch, so the cancel arrives while the upload is still
     * waiting for its first bytes.
     */
    @Test public void uploadCancelRejectsWithCancelledAndAWrongTokenWithHttp401() throws Exception {
        Uri src = Uri.parse("content://slow/src");
        CountDownLatch go = new CountDownLatch(1);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(src, () -> {
            try { go.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
            return new ByteArrayInputStream(bytes(300_000));
        });
        TestPromise p = new TestPromise();
        files.uploadEncrypted(src.toString(), server.baseUrl(), null, "video/mp4", null, "c1", p);
        files.uploadCancel("c1", new TestPromise());
        // Releasing the stream only after uploadCancel returns makes the cancel win regardless of
        // thread timing.
        go.countDown();
        assertEquals("CANCELLED", p.awaitReject());
        // A cancelled upload must never reach the finish step on the server.
        assertFalse(server.requests.toString().contains("finish"));

        // From here the server requires this exact Authorization value; the upload below sends a
        // different one.
        server.token = "Bearer t";
        TestPromise denied = new TestPromise();
        files.uploadEncrypted(src.toString(), server.baseUrl(), "Bearer x", "video/mp4", null, "c2", denied);
        assertEquals("ERR", denied.awaitReject());
        assertEquals("HTTP 401", denied.message);
    }

    @Test public void blobFetchDecryptOfAWholeSealedBlobAndItsRejects() throws Exception {
        byte[] key = BlobCrypto.random(32), nonce = BlobCrypto.random(12), data = bytes(200_000);
        String url = server.putFile("/blob", BlobCrypto.seal(key, nonce, data));
        TestPromise p = new TestPromise();
        // Format 1 with size 0 reads one whole sealed blob rather than segments.
        files.blobFetchDecrypt(url, null, BlobCrypto.hex(key), BlobCrypto.hex(nonce), "b1", 1, 0, p);
        assertArrayEquals(data, read(((ReadableMap) p.await()).getString("uri")));

        TestPromise wrong = new TestPromise();
        // A random key fails authentication and rejects with ERR, not with an HTTP code.
        files.blobFetchDecrypt(url, null, BlobCrypto.hex(BlobCrypto.random(32)), BlobCrypto.hex(nonce), "b2", 1, 0, wrong);
        assertEquals("ERR", wrong.awaitReject());
        TestPromise missing = new TestPromise();
        // Appending x yields a path the server has no file for, so the reject code is HTTP.
        files.blobFetchDecrypt(url + "x", null, BlobCrypto.hex(key), BlobCrypto.hex(nonce), "b3", 1, 0, missing);
        assertEquals("HTTP", missing.awaitReject());
    }

    @Test public void imgFetchDecryptWithTheTokenAndWithout() throws Exception {
        server.token = "Bearer t";
        byte[] key = BlobCrypto.random(32), nonce = BlobCrypto.random(12), data = bytes(5000);
        String url = server.putFile("/img", BlobCrypto.seal(key, nonce, data));
        TestPromise p = new TestPromise();
        files.imgFetchDecrypt(url, "Bearer t", BlobCrypto.hex(key), BlobCrypto.hex(nonce), "i1", p);
        ReadableMap out = (ReadableMap) p.await();
        assertArrayEquals(data, read(out.getString("uri")));
        // 5016 is the fetched ciphertext: 5000 plaintext bytes plus a 16-byte tag.
        assertEquals(5016, out.getDouble("bytes"), 0);
        TestPromise anon = new TestPromise();
        files.imgFetchDecrypt(url, null, BlobCrypto.hex(key), BlobCrypto.hex(nonce), "i2", anon);
        assertEquals("HTTP", anon.awaitReject());
    }

    @Test public void mediaServeStreamsDecryptedRangesForEnc2AndEnc1() throws Exception {
        byte[] data = bytes(300_000);
        ReadableMap up = upload(data, "ms");
        // The local url must be on the loopback host; the expect calls then read decrypted bytes
        // through it.
        String local = serve(server.mediaUrl(up.getString("mediaId")), up.getString("key"), up.getString("nonce"), 2, "m2");
        assertEquals("127.0.0.1", new URL(local).getHost());
        expect(local, "bytes=0-99", 206, data, 0, 99);
        // Segments hold 131072 plaintext bytes, so bytes 131000 to 131199 need the end of segment
        // 0 and the start of segment 1.
        expect(local, "bytes=131000-131199", 206, data, 131000, 131199); // across segments 0 and 1
        // A suffix range of 1000 means the last 1000 bytes, 299000 to 299999 of 300000.
        expect(local, "bytes=-1000", 206, data, 299000, 299999);
        expect(local, "bytes=299990-", 206, data, 299990, 299999);
        // A start equal to the size is unsatisfiable and must give 416.
        expect(local, "bytes=300000-", 416, data, 0, -1);
        // Without a Range header the whole file comes back with 200.
        expect(local, null, 200, data, 0, 299999);

        byte[] key = BlobCrypto.random(32), nonce = BlobCrypto.random(12);
        // The same plaintext sealed whole as format 1 must serve the same ranges.
        String url = server.putFile("/v1", BlobCrypto.seal(key, nonce, data));
        String v1 = serve(url, BlobCrypto.hex(key), BlobCrypto.hex(nonce), 1, "m1");
        expect(v1, "bytes=131000-131199", 206, data, 131000, 131199);
        expect(v1, null, 200, data, 0, 299999);
    }

    /**
     * segCount(131073) is 2 and cipherSize adds 16 per segment: 131073 + 2 * 16 = 131105.
     */
    @Test public void segmentRangesAndPartDeadlines() throws Exception {
        assertEquals(1, BlobCrypto.segCount(0));
        assertEquals(2, BlobCrypto.segCount(131073));
        assertEquals(131105, BlobCrypto.cipherSize(131073));
        // For 300000 bytes and bytes 140000 to 150000 the result is first segment 1, last segment
        // 1, ciphertext 131088 to 262176 (one and two segments of 131088 bytes), and segment 1
        // starting at plaintext 131072.
        assertArrayEquals(new long[] {1, 1, 131088, 262176, 131072}, BlobCrypto.range(300000, 140000, 150000));
        assertArrayEquals(new long[] {0, 1, 0, 262176, 0}, BlobCrypto.range(300000, 131071, 131073));
        // An end past the size is clamped: the ciphertext ends at 300048, cipherSize(300000), and
        // the last segment is 2.
        assertArrayEquals(new long[] {2, 2, 262176, 300048, 262144}, BlobCrypto.range(300000, 280000, 900000));
        byte[] key = BlobCrypto.random(32), pref = BlobCrypto.random(12), pt = bytes(100);
        byte[] seg = BlobCrypto.sealSeg(key, pref, 1, 2, pt, 0, 100);
        assertArrayEquals(pt, BlobCrypto.openSeg(key, pref, 1, 2, seg, 0, seg.length));
        // A segment sealed as number 1 of 2 must fail its tag check when opened with another index
        // or count.
        for (int[] wrong : new int[][] {{0, 2}, {1, 3}}) {
            try {
                BlobCrypto.openSeg(key, pref, wrong[0], wrong[1], seg, 0, seg.length);
                throw new AssertionError("opened as segment " + wrong[0] + " of " + wrong[1]);
            } catch (javax.crypto.AEADBadTagException expected) { }
        }
        // Part deadlines asserted: 52 s for a 256 KiB part and 28 s for a 64 KiB part.
        assertEquals(52_000, PrizrakFilesModule.partDeadlineMs(256 * 1024));
        assertEquals(28_000, PrizrakFilesModule.partDeadlineMs(64 * 1024));
    }

    /**
     * Writes data under cache/shared, hands it over as a FileProvider content uri with chat
     * metadata, and uses name as the upload id. It blocks until the promise resolves.
     */
    private ReadableMap upload(byte[] data, String name) throws Exception {
        File f = new File(app().getCacheDir(), "shared/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        Uri uri = FileProvider.getUriForFile(app(), "com.cyrerex.fileprovider", f);
        TestPromise p = new TestPromise();
        files.uploadEncrypted(uri.toString(), server.baseUrl(), null, "application/pdf", "{\"chatId\":\"c\"}", name, p);
        return (ReadableMap) p.await();
    }

    private String serve(String url, String key, String nonce, int enc, String cacheKey) {
        TestPromise p = new TestPromise();
        files.mediaServe(url, null, key, nonce, enc, 300_000, "video/mp4", cacheKey, p);
        return (String) p.await();
    }

    /**
     * Checks the status and the bytes a to b inclusive; a 416 checks only the Content-Range
     * header, and a 200 checks no Content-Range.
     */
    private static void expect(String url, String range, int code, byte[] data, int a, int b) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        assertEquals(code, c.getResponseCode());
        if (code == 416) {
            assertEquals("bytes */" + data.length, c.getHeaderField("Content-Range"));
            return;
        }
        if (code == 206) assertEquals("bytes " + a + "-" + b + "/" + data.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, a, b + 1), c.getInputStream().readAllBytes());
    }

    /**
     * Reads pct from the newest event; it throws if none was sent.
     */
    private static int last(List<Object> events) {
        return ((ReadableMap) events.get(events.size() - 1)).getInt("pct");
    }

    private static byte[] read(String fileUri) throws Exception {
        return Files.readAllBytes(new File(Uri.parse(fileUri).getPath()).toPath());
    }

    /**
     * Seeding Random with n makes the bytes repeat for the same length, so any mismatch can be
     * reproduced.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
