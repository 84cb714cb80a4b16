/*
 * Lets JavaScript encrypt and decrypt with two keys. One is a 32-byte session data key that JS
 * hands in and that lives only in a static field; seal and open use it for 'enc2:'-prefixed
 * strings. The other is a device AES-256 key held in AndroidKeyStore under a fixed alias; wrap and
 * unwrap use it for base64 blobs, and key() creates it on first use. setDataKey must run before
 * seal or open, which otherwise reject with NOKEY, and clearDataKey drops the session key again.
 * Every method answers through its Promise; seal, open and chachaOpen work on a shared two-thread
 * pool, the rest on the calling thread.
 */
package com.cyrerex.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Keystore-ключ в AndroidKeyStore →
// ключ данных ТОЛЬКО в оперативке на сессию ('enc2:'-формат).
public class PrizrakKeystoreModule extends ReactContextBaseJavaModule {

  private static final String STORE = "AndroidKeyStore";
  private static final String ALIAS = "prizrak.datakey.v1";
  private static final String ENC2 = "enc2:";
  /**
   * A 12-byte IV plus the 16-byte tag implied by TAG_BITS gives the 28-byte minimum that open and
   * unwrap check before decrypting.
   */
  private static final int IV_LEN = 12;
  private static final int TAG_BITS = 128;
  /**
   * Shared by seal, open and chachaOpen, so at most two of their cipher jobs run at once and
   * further calls wait in the queue.
   */
  private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
  private static final SecureRandom RNG = new SecureRandom();

  // Ключ данных — только в heap на время сессии.
  private static volatile byte[] dataKey = null;

  public PrizrakKeystoreModule(ReactApplicationContext ctx) { super(ctx); }

  @Override public String getName() { return "PrizrakKeystore"; }

  // JS кладёт сырой ключ данных (base64) в память на сессию.
  @ReactMethod
  public void setDataKey(final String base64, final Promise promise) {
    try {
      // A malformed base64 string throws here and ends up as a KEY rejection in the catch.
      byte[] k = Base64.decode(base64, Base64.NO_WRAP);
      // Only 32 bytes, the AES-256 key size, is accepted; a key set earlier stays in place when
      // the new one is rejected.
      if (k.length != 32) { promise.reject("KEY", "ключ не 32 байта"); return; }
      dataKey = k;
      promise.resolve(true);
    } catch (Exception e) { promise.reject("KEY", e.getMessage()); }
  }

  /**
   * After this, seal and open reject with NOKEY, but jobs already queued keep the key they
   * captured.
   */
  @ReactMethod
  public void clearDataKey(Promise p) { dataKey = null; p.resolve(true); }

  // plaintext → 'enc2:' (AES-256-GCM, IV||ct||tag), ключ БЕЗ экспорта в JS.
  @ReactMethod
  public void seal(final String plain, final Promise promise) {
    // The key is read once into a local before queuing, so a setDataKey or clearDataKey that
    // arrives meanwhile does not change which key this job uses.
    final byte[] k = dataKey;
    if (k == null) { promise.reject("NOKEY", "ключ данных не задан"); return; }
    POOL.execute(new Runnable() { @Override public void run() {
      try {
        // A fresh random IV for every call, since repeating an IV under the same GCM key breaks
        // its guarantees.
        byte[] iv = new byte[IV_LEN]; RNG.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The layout is IV, then ciphertext with the tag appended by doFinal: a 5-byte plaintext
        // gives 12 + 5 + 16 = 33 bytes, which become 44 base64 characters after the 'enc2:'
        // prefix.
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        promise.resolve(ENC2 + Base64.encodeToString(out, Base64.NO_WRAP));
      } catch (Exception e) { promise.reject("SEAL", e.getMessage()); }
    }});
  }

  // 'enc2:' → plaintext (только 'enc2:').
  @ReactMethod
  public void open(final String stored, final Promise promise) {
    final byte[] k = dataKey;
    if (k == null) { promise.reject("NOKEY", "ключ данных не задан"); return; }
    // A null string rejects here as FORMAT instead of throwing later.
    if (stored == null || !stored.startsWith(ENC2)) { promise.reject("FORMAT", "не enc2"); return; }
    POOL.execute(new Runnable() { @Override public void run() {
      try {
        byte[] buf = Base64.decode(stored.substring(ENC2.length()), Base64.NO_WRAP);
        // Below 28 bytes there is no room for both an IV and a full tag.
        if (buf.length < IV_LEN + 16) { promise.reject("OPEN", "короткий блоб"); return; }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read in place from the first 12 bytes, and the rest (ciphertext plus tag) goes
        // to doFinal; a wrong key or altered data fails tag verification and rejects as OPEN.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"),
            new GCMParameterSpec(TAG_BITS, buf, 0, IV_LEN));
        byte[] pt = c.doFinal(buf, IV_LEN, buf.length - IV_LEN);
        promise.resolve(new String(pt, StandardCharsets.UTF_8));
      } catch (Exception e) { promise.reject("OPEN", e.getMessage()); }
    }});
  }

  // Расшифровка ChaCha20-Poly1305 (ключ, nonce и шифротекст в base64).
  @ReactMethod
  public void chachaOpen(final String keyB64, final String nonceB64, final String ctB64, final Promise pr) {
    // Uses neither module key: the caller supplies key, nonce and ciphertext, with the Poly1305
    // tag in the last 16 bytes, and gets the plaintext back as base64. Any Throwable rejects, and
    // String.valueOf turns a null message into the text "null".
    POOL.execute(new Runnable() { @Override public void run() {
      try {
        Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
        c.init(Cipher.DECRYPT_MODE,
            new SecretKeySpec(Base64.decode(keyB64, Base64.NO_WRAP), "ChaCha20"),
            new IvParameterSpec(Base64.decode(nonceB64, Base64.NO_WRAP)));
        byte[] pt = c.doFinal(Base64.decode(ctB64, Base64.NO_WRAP));
        pr.resolve(Base64.encodeToString(pt, Base64.NO_WRAP));
      } catch (Throwable e) { pr.reject("CHACHA", String.valueOf(e.getMessage())); }
    }});
  }

  // AES-256-GCM ключ в AndroidKeyStore: берём существующий или создаём новый.
  private static synchronized SecretKey key() throws Exception {
    // The method is synchronized so that two threads cannot both find the alias empty and each
    // generate a key; load(null) must run before AndroidKeyStore can be queried.
    KeyStore ks = KeyStore.getInstance(STORE);
    ks.load(null);
    KeyStore.Entry e = ks.getEntry(ALIAS, null);
    // Anything other than a secret-key entry, including no entry at all, leads to generation
    // below.
    if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
    // The key is limited to GCM without padding. Randomized encryption means the keystore picks
    // the IV on encrypt, which is why wrap reads it back with getIV instead of supplying one.
    KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true);
    kg.init(b.build());
    return kg.generateKey();
  }

  @ReactMethod
  public void hasKey(Promise promise) {
    // Any failure resolves as false, never as a rejection.
    try { KeyStore ks = KeyStore.getInstance(STORE); ks.load(null); promise.resolve(ks.containsAlias(ALIAS)); }
    catch (Exception e) { promise.resolve(false); }
  }

  // base64 сырого blob'а →
  // пакет [iv(12)][ct][tag] под AndroidKeyStore-ключом устройства, base64.
  @ReactMethod
  public void wrap(String base64Plain, Promise promise) {
    try {
      byte[] pl = Base64.decode(base64Plain, Base64.NO_WRAP);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, which matches the randomized-encryption rule on the key; on a device
      // without the key, this call creates it.
      c.init(Cipher.ENCRYPT_MODE, key());
      byte[] iv = c.getIV();                                    // 12 байт (GCM)
      byte[] ct = c.doFinal(pl);                                // ct||tag внутри doFinal
      byte[] out = new byte[iv.length + ct.length];
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(ct, 0, out, iv.length, ct.length);
      // The result has the same IV, ciphertext and tag layout as seal, but no prefix; both input
      // and output are base64 of raw bytes.
      promise.resolve(Base64.encodeToString(out, Base64.NO_WRAP));
    } catch (Exception e) { promise.reject("WRAP", e.getMessage()); }
  }

  @ReactMethod
  public void unwrap(String base64Blob, Promise promise) {
    try {
      byte[] buf = Base64.decode(base64Blob, Base64.NO_WRAP);
      if (buf.length < IV_LEN + 16) { promise.reject("UNWRAP", "короткий блоб"); return; }
      byte[] iv = new byte[IV_LEN];
      System.arraycopy(buf, 0, iv, 0, IV_LEN);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // Decryption must be given the stored IV explicitly. A blob wrapped before destroyKey cannot
      // be unwrapped after it, because key() then creates a new key.
      c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
      byte[] pt = c.doFinal(buf, IV_LEN, buf.length - IV_LEN);
      promise.resolve(Base64.encodeToString(pt, Base64.NO_WRAP));
    } catch (Exception e) { promise.reject("UNWRAP", e.getMessage()); }
  }

  // Случайные байты из SecureRandom (1..1024) → base64.
  @ReactMethod
  public void randomBytes(int n, Promise promise) {
    try {
      // Clamped to 1..1024: n = 0 gives 1 byte, n = 5000 gives 1024 and a negative n gives 1.
      int sz = Math.max(1, Math.min(n, 1024));
      byte[] b = new byte[sz];
      new SecureRandom().nextBytes(b);
      promise.resolve(Base64.encodeToString(b, Base64.NO_WRAP));
    } catch (Exception e) { promise.reject("RND", e.getMessage()); }
  }

  // Уничтожить ключ устройства в AndroidKeyStore.
  @ReactMethod
  public void destroyKey(Promise promise) {
    try {
      KeyStore ks = KeyStore.getInstance(STORE); ks.load(null);
      // Deleting only when the alias is present lets a second call also resolve true; the next
      // wrap or unwrap then generates a new device key.
      if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
      promise.resolve(true);
    } catch (Exception e) { promise.reject("DESTROY", e.getMessage()); }
  }
}
