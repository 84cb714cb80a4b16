/*
 * Robolectric tests that call PrizrakFilesModule methods with a TestPromise through call and check
 * the settled value against files and MediaStore rows. shared writes a file under cache/shared and
 * returns its FileProvider content uri, which is the source for picks, copies, previews,
 * compressions and reads. jpeg builds on shared to make a 40x20 image with a chosen EXIF
 * orientation. setUp makes a fresh harness and resumes a host activity before each test, so
 * intents started from the activity are recorded by its shadow.
 */
package com.cyrerex.files;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PrizrakFiles jobs on the device side: picker, caches, backgrounds, images, sharing, crash report. */
@RunWith(RobolectricTestRunner.class)
public class PrizrakFilesModuleTest {
    private Application app;
    private ReactHarness rn;
    private PrizrakFilesModule files;
    private Activity host;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        rn = new ReactHarness();
        files = rn.module("PrizrakFiles");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Methods that start activities need a current activity, so the host is resumed before any
        // test runs.
        rn.resume(host);
    }

    @Test public void pickDocumentDescribesThePickedUrisAndCancelResolvesNull() throws Exception {
        TestPromise p = new TestPromise();
        files.pickDocument(true, p);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // Passing true must ask the picker for multiple selection.
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Two picked uris: a 7-byte a.pdf, which must come back with its name and a PDF mime, and
        // an extensionless b, of which only the size of 3 is checked.
        ClipData clip = ClipData.newRawUri("", shared("a.pdf", new byte[7]));
        clip.addItem(new ClipData.Item(shared("b", new byte[3])));
        Intent picked = new Intent();
        picked.setClipData(clip);
        rn.result(host, started.requestCode, Activity.RESULT_OK, picked);
        ReadableArray out = (ReadableArray) p.await();
        assertEquals(2, out.size());
        assertEquals("a.pdf", out.getMap(0).getString("name"));
        assertEquals("application/pdf", out.getMap(0).getString("mime"));
        assertEquals(3, out.getMap(1).getDouble("size"), 0);

        TestPromise cancel = new TestPromise();
        files.pickDocument(false, cancel);
        // A cancelled pick with no intent resolves null instead of rejecting.
        rn.result(host, shadowOf(host).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertNull(cancel.await());
    }

    @Test public void imageCacheWriteCopyGetRemoveClear() throws Exception {
        String uri = (String) call(p -> files.imgCacheWrite("a/b c", b64("hello"), p));
        // The key's slash and space become underscores, so "a/b c" is stored as img/a_b_c and
        // returned as a file uri.
        assertTrue(uri, uri.startsWith("file://") && uri.endsWith("/img/a_b_c"));
        assertEquals(uri, call(p -> files.imgCacheGet("a/b c", p)));
        assertArrayEquals("hello".getBytes(), read(uri));
        Uri src = shared("s", new byte[5000]);
        // A cap of 0 copies all 5000 source bytes.
        assertEquals(5000, read((String) call(p -> files.imgCacheCopy("vid-a/b c", src.toString(), 0, p))).length);
        // With a cap of 4999 the 5000-byte source is not cached, and the promise resolves null.
        assertNull(call(p -> files.imgCacheCopy("big", src.toString(), 4999, p)));
        // Removal by the one key resolves 2, and afterwards a get for that key finds nothing.
        assertEquals(2, call(p -> files.imgCacheRemove(JavaOnlyArray.of("a/b c"), p)));
        assertNull(call(p -> files.imgCacheGet("a/b c", p)));
        call(p -> files.imgCacheWrite("x", b64("1"), p));
        // Clear resolves 1 here, with only the entry written just before it.
        assertEquals(1, call(p -> files.imgCacheClear(p)));
    }

    @Test public void backgroundsSaveAndGcKeepsTheGivenKeys() throws Exception {
        Uri src = shared("bg", new byte[3000]);
        String kept = (String) call(p -> files.bgSave("chat:1", src.toString(), p));
        // The key's colon becomes an underscore and .jpg is appended under bg.
        assertTrue(kept, kept.endsWith("/bg/chat_1.jpg"));
        assertEquals(3000, read(kept).length);
        call(p -> files.bgSave("chat:2", src.toString(), p));
        // Keeping chat:1 removes one file, the chat:2 background, while the kept file stays on
        // disk.
        assertEquals(1, call(p -> files.bgGc(JavaOnlyArray.of("chat:1"), p)));
        assertTrue(new File(Uri.parse(kept).getPath()).isFile());
    }

    @Test public void mediaPreviewOfAnImageAndOfAVideo() throws Exception {
        String pic = jpeg("p.jpg", 6);
        // The 40x20 JPEG with orientation 6 is reported as 20x40, turned upright.
        ReadableMap img = (ReadableMap) call(p -> files.mediaPreview(pic, "image/jpeg", p));
        assertEquals(20, img.getInt("w"));
        assertEquals(40, img.getInt("h"));
        assertTrue(img.hasKey("thumbB64") && img.hasKey("tiny"));

        String path = new File(app.getCacheDir(), "v.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4500");
        // The shadow supplies a 4500 ms duration, reported as 4.5, and a 640x480 frame at time
        // 1,000,000; the thumb is half of it on each side, 320x240.
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        ReadableMap vid = (ReadableMap) call(p -> files.mediaPreview("file://" + path, "video/mp4", p));
        assertEquals(640, vid.getInt("w"));
        assertEquals(4.5, vid.getDouble("dur"), 0);
        assertEquals(320, vid.getInt("thumbW"));
        assertEquals(240, vid.getInt("thumbH"));
    }

    @Test public void imgCompressTurnsByExifAndImgCompressFileKeepsAGifRaw() throws Exception {
        String turned = jpeg("c.jpg", 6), plain = jpeg("d.jpg", 1);
        // Both the reported size and the decoded bytes must be the upright 20x40.
        ReadableMap c = (ReadableMap) call(p -> files.imgCompress(turned, 0, 0.8, p));
        assertEquals(20, c.getInt("w"));
        assertEquals(40, c.getInt("h"));
        assertEquals("image/jpeg", c.getString("mime"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        byte[] jpg = Base64.decode(c.getString("base64"), 0);
        BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
        assertEquals(20, o.outWidth);
        assertEquals(40, o.outHeight);

        // The width of 40 scaled to 10 takes the height of 20 to 5, and the written file's length
        // must match the reported size.
        ReadableMap f = (ReadableMap) call(p -> files.imgCompressFile(plain, 10, 0, "k", p));
        assertEquals(10, f.getInt("w"));
        assertEquals(5, f.getInt("h"));
        assertEquals(f.getDouble("size"), read(f.getString("uri")).length, 0);

        // The bytes start with the GIF signature. The file is returned as raw, with exactly the
        // input bytes.
        byte[] gif = "GIF89a\1\0\1\0".getBytes();
        Uri g = shared("g.gif", gif);
        ReadableMap raw = (ReadableMap) call(p -> files.imgCompressFile(g.toString(), 0, 0, "g", p));
        assertTrue(raw.getBoolean("raw"));
        assertArrayEquals(gif, read(raw.getString("uri")));
    }

    @Test public void mediaCacheBytesClearAndClearShared() throws Exception {
        call(p -> files.imgCacheWrite("i", Base64.encodeToString(new byte[100], 0), p));
        shared("s", new byte[50]);
        // 100 bytes in the image cache plus 50 in shared gives 150. clearShared removes that one
        // file and leaves 100. Adding 30 more means clearing frees 130 and then 0 remains.
        assertEquals(150.0, call(p -> files.cacheMediaBytes(p)));
        assertEquals(1, call(p -> files.clearShared(p)));
        assertEquals(100.0, call(p -> files.cacheMediaBytes(p)));
        shared("t", new byte[30]);
        assertEquals(130.0, call(p -> files.cacheMediaClear(p)));
        assertEquals(0.0, call(p -> files.cacheMediaBytes(p)));
    }

    @Test public void saveToDownloadsWritesAMediaStoreDownload() throws Exception {
        // The resolved display path has the name's slash turned into an underscore.
        assertEquals("Загрузки/a_b.txt", call(p -> files.saveToDownloads("a/b.txt", "text/plain", b64("hi"), p)));
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor c = app.getContentResolver().query(downloads, new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a_b.txt", c.getString(1));
            // IS_PENDING 0 means the insert was completed, and the row's content must be exactly
            // the written bytes.
            assertEquals(0, c.getInt(2));
            Uri item = ContentUris.withAppendedId(downloads, c.getLong(0));
            assertArrayEquals("hi".getBytes(), app.getContentResolver().openInputStream(item).readAllBytes());
        }
    }

    @Test public void openInAppByPathAndInBrowserStartViewIntents() throws Exception {
        assertEquals(true, call(p -> files.openInApp("r.pdf", "application/pdf", b64("pdf"), p)));
        // This intent is recorded on the application, not the host, and must carry a FileProvider
        // uri for shared/r.pdf, the mime type and a read grant.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.cyrerex.fileprovider/shared/r.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals("pdf".getBytes(), app.getContentResolver().openInputStream(view.getData()).readAllBytes());

        String f = (String) call(p -> files.imgCacheWrite("v", b64("vid"), p));
        assertEquals(true, call(p -> files.openFileByPath(f, "video/mp4", p)));
        // openFileByPath starts from the host and wraps the view intent in a chooser, whose inner
        // intent points at the cached file through the img path.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("content://com.cyrerex.fileprovider/img/v",
            ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        TestPromise none = new TestPromise();
        files.openFileByPath("/none", null, none);
        // A path with no file rejects with NOFILE.
        assertEquals("NOFILE", none.awaitReject());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.web";
        // Registers one activity for a browsable VIEW intent. openInBrowser must resolve that
        // package and start the URL aimed at it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        assertEquals("org.web", call(p -> files.openInBrowser("https://x.org/a", p)));
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals("org.web", web.getPackage());
        assertEquals("https://x.org/a", web.getDataString());
    }

    @Test public void readBase64ReadsAContentUriUpToItsCap() throws Exception {
        byte[] data = "content bytes".getBytes();
        Uri u = shared("r", data);
        // A cap of 0 reads the whole content; a cap one byte under the length must reject with
        // too_big.
        ReadableMap out = (ReadableMap) call(p -> files.readBase64(u.toString(), 0, p));
        assertArrayEquals(data, Base64.decode(out.getString("base64"), 0));
        assertEquals(data.length, out.getDouble("size"), 0);
        TestPromise big = new TestPromise();
        files.readBase64(u.toString(), data.length - 1, big);
        assertEquals("too_big", big.awaitReject());
    }

    @Test public void lastCrashHandsOverTheFirst20000BytesOnce() throws Exception {
        // 25,000 bytes in the report: the first call hands over 20,000 characters, and the second
        // resolves null because the report is gone.
        Files.write(new File(app.getFilesDir(), "last_crash.txt").toPath(), new byte[25_000]);
        assertEquals(20_000, ((String) call(p -> files.lastCrash(p))).length());
        assertNull(call(p -> files.lastCrash(p)));
    }

    private static Object call(Consumer<Promise> method) {
        TestPromise p = new TestPromise();
        method.accept(p);
        // Blocks until the module settles the promise and returns the resolved value.
        return p.await();
    }

    /** A file in cache/shared as the manifest's FileProvider hands it out. */
    private Uri shared(String name, byte[] data) throws Exception {
        // The file must sit under cache/shared for the FileProvider to build a uri for it, so
        // parent directories are made first.
        File f = new File(app.getCacheDir(), "shared/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return FileProvider.getUriForFile(app, "com.cyrerex.fileprovider", f);
    }

    /** A 40x20 JPEG with this EXIF orientation. */
    private String jpeg(String name, int orientation) throws Exception {
        // shared creates the empty file and its uri, and the file is then overwritten in place, so
        // the uri stays valid.
        Uri u = shared(name, new byte[0]);
        File f = new File(app.getCacheDir(), "shared/" + name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return u.toString();
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    private static byte[] read(String fileUri) throws Exception {
        // Only the path of a file uri is used, which is how the module returns cached files.
        return Files.readAllBytes(new File(Uri.parse(fileUri).getPath()).toPath());
    }
}
