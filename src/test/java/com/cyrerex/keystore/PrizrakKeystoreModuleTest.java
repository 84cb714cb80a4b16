/*
 * Robolectric tests of the PrizrakKeystore module, where ok and no run one promise call and return
 * its resolved value or its reject code. They check the session data key's enc2 seal and open
 * together with their reject codes, opening what the JDK's ChaCha20-Poly1305 cipher sealed,
 * wrapping with a device key that exists until destroyKey, and the clamping of randomBytes.
 */
package com.cyrerex.keystore;

import android.util.Base64;

import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrizrakKeystoreModuleTest {
    private final PrizrakKeystoreModule ks = new ReactHarness().module("PrizrakKeystore");

    /**
     * Both helpers block on the promise, so each call finishes before the next assertion.
     */
    private static Object ok(Consumer<TestPromise> call) { TestPromise p = new TestPromise(); call.accept(p); return p.await(); }
    private static String no(Consumer<TestPromise> call) { TestPromise p = new TestPromise(); call.accept(p); return p.awaitReject(); }
    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }

    @Test
    public void sessionKeySealsAndOpensEnc2() {
        // A 16-byte key is rejected with KEY; only the 32-byte key below is accepted.
        assertEquals("KEY", no(p -> ks.setDataKey(b64(new byte[16]), p)));
        assertEquals(true, ok(p -> ks.setDataKey(b64(new byte[32]), p)));
        String sealed = (String) ok(p -> ks.seal("привет", p));
        assertTrue(sealed.startsWith("enc2:"));
        // Sealing the same text twice gives different output, so each seal uses new random input.
        assertNotEquals(sealed, ok(p -> ks.seal("привет", p)));
        assertEquals("привет", ok(p -> ks.open(sealed, p)));
        char[] t = sealed.toCharArray();
        // Index 10 lies past the 5-character enc2: prefix, so this flips one character of the
        // sealed body and open must reject with OPEN.
        t[10] = t[10] == 'A' ? 'B' : 'A';
        assertEquals("OPEN", no(p -> ks.open(new String(t), p)));
        // The same body under an enc1 prefix fails on format before any decryption.
        assertEquals("FORMAT", no(p -> ks.open("enc1:" + sealed.substring(5), p)));
        ok(ks::clearDataKey);
        // After clearDataKey, sealing rejects with NOKEY.
        assertEquals("NOKEY", no(p -> ks.seal("x", p)));
    }

    @Test
    public void chachaOpenOpensWhatAChaChaSealerMade() throws Exception {
        byte[] key = new byte[32], nonce = new byte[12];
        key[0] = 7; nonce[0] = 9;
        Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        // doFinal appends the 16-byte tag, so flipping the first ciphertext bit below breaks
        // authentication and gives CHACHA.
        byte[] ct = c.doFinal("secret".getBytes(StandardCharsets.UTF_8));
        Object pt = ok(p -> ks.chachaOpen(b64(key), b64(nonce), b64(ct), p));
        assertEquals("secret", new String(Base64.decode((String) pt, Base64.NO_WRAP), StandardCharsets.UTF_8));
        ct[0] ^= 1;
        assertEquals("CHACHA", no(p -> ks.chachaOpen(b64(key), b64(nonce), b64(ct), p)));
    }

    @Test
    public void deviceKeyWrapsUntilDestroyed() {
        // Destroying first makes the test start with no device key; the first wrap then creates
        // one.
        ok(ks::destroyKey);
        assertEquals(false, ok(ks::hasKey));
        String blob = (String) ok(p -> ks.wrap(b64(new byte[] {1, 2, 3}), p));
        assertEquals(true, ok(ks::hasKey));
        // Wrapping the same bytes again gives a different blob.
        assertNotEquals(blob, ok(p -> ks.wrap(b64(new byte[] {1, 2, 3}), p)));
        assertEquals(b64(new byte[] {1, 2, 3}), ok(p -> ks.unwrap(blob, p)));
        ok(ks::destroyKey);
        // Once the key is destroyed, an earlier blob can no longer be unwrapped.
        assertEquals("UNWRAP", no(p -> ks.unwrap(blob, p)));
    }

    @Test
    public void randomBytesClampTo1To1024() {
        // Requests of 0 and 5000 come back as 1 and 1024 bytes; flag 0 is Base64 DEFAULT.
        assertEquals(1, Base64.decode((String) ok(p -> ks.randomBytes(0, p)), 0).length);
        assertEquals(16, Base64.decode((String) ok(p -> ks.randomBytes(16, p)), 0).length);
        assertEquals(1024, Base64.decode((String) ok(p -> ks.randomBytes(5000, p)), 0).length);
    }
}
