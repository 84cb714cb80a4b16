package com.cyrerex.share;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PrizrakShareModuleTest {
    /** Another app's documents provider: files of its folder by name, typed by extension. */
    public static class Docs extends ContentProvider {
        /**
         * Each URI's path is resolved under this folder, so "/photo.jpg" opens dir/photo.jpg and
         * "/3/same.txt" opens dir/3/same.txt.
         */
        static File dir(Context c) { return new File(c.getFilesDir(), "other-app"); }
        @Override public boolean onCreate() { return true; }
        /**
         * Only ".txt" names get a type, so the module's "image/jpeg" for photo.jpg does not come
         * from this provider.
         */
        @Override public String getType(Uri u) { return u.getPath().endsWith(".txt") ? "text/plain" : null; }
        /**
         * The projection is ignored: every query gives one row whose only column, DISPLAY_NAME, is
         * the URI's last segment. No size column is offered.
         */
        @Override public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
            MatrixCursor m = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            m.addRow(new Object[] {u.getLastPathSegment()});
            return m;
        }
        /**
         * For a name with no file here, such as gone.bin, ParcelFileDescriptor.open throws
         * FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir(getContext()), u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * JUnit builds a new instance per test, so each test gets its own harness and module.
     */
    private final ReactHarness rn = new ReactHarness();
    private final PrizrakShareModule share = rn.module("PrizrakShare");

    /**
     * Polls for up to 10 s, running the main looper, until at least n share events have come. It
     * does not fail on timeout; it asks getPending either way. With n = 0 the loop does not wait
     * at all.
     */
    private ReadableMap pendingAfterEvent(int n) {
        long end = System.currentTimeMillis() + 10_000;
        while (rn.events("PrizrakShareIncoming").size() < n && System.currentTimeMillis() < end) ReactHarness.idle();
        TestPromise p = new TestPromise();
        share.getPending(p);
        return (ReadableMap) p.await();
    }

    @Test
    public void sharedStreamsAreCopiedInOnColdStartAndNewIntentThenCleared() throws Exception {
        Robolectric.setupContentProvider(Docs.class, "org.other.docs");
        File dir = Docs.dir(rn.ctx);
        dir.mkdirs();
        // 3000 bytes of one value, so both the reported size and the copied content can be
        // compared exactly.
        byte[] photo = new byte[3000];
        Arrays.fill(photo, (byte) 7);
        Files.write(new File(dir, "photo.jpg").toPath(), photo);
        Files.write(new File(dir, "notes.txt").toPath(), "hi".getBytes());
        // Sixteen subfolders, each holding a "same.txt" whose content is its own index ("0" to
        // "15"), so all sixteen share one display name.
        for (int d = 0; d < 16; d++) {
            new File(dir, "" + d).mkdirs();
            Files.write(new File(dir, d + "/same.txt").toPath(), ("" + d).getBytes());
        }

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.other.docs/photo.jpg"))
            .putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_SUBJECT, "Trip");
        // setup() runs the activity's lifecycle with the SEND intent as its starting intent;
        // resume then hands that activity to the module.
        Activity host = Robolectric.buildActivity(Activity.class, send).setup().get();
        rn.resume(host);
        // Read at once, before any event: nothing is expected to be pending yet.
        assertNull(pendingAfterEvent(0));
        ReadableMap got = pendingAfterEvent(1);
        assertEquals("look", got.getString("text"));
        assertEquals("Trip", got.getString("subject"));
        assertEquals(0, got.getInt("skipped"));
        ReadableMap f = got.getArray("files").getMap(0);
        // Size is read as a double and compared with 3000.0, since JavaOnlyMap.equals compares
        // boxed values and needs matching types.
        assertEquals(JavaOnlyMap.of("name", "photo.jpg", "mime", "image/jpeg", "size", 3000.0),
            JavaOnlyMap.of("name", f.getString("name"), "mime", f.getString("mime"), "size", f.getDouble("size")));
        File copy = new File(Uri.parse(f.getString("path")).getPath());
        assertEquals(new File(rn.ctx.getCacheDir(), "shared-in"), copy.getParentFile());
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));

        // 19 URIs in all: notes.txt, gone.bin (no file), own.jpg (an authority no provider is
        // registered for here), then the sixteen same.txt. Expecting 17 files and 2 skipped leaves
        // notes.txt at index 0 and the numbered ones at 1 to 16.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://org.other.docs/notes.txt"),
            Uri.parse("content://org.other.docs/gone.bin"), Uri.parse("content://com.cyrerex.fileprovider/own.jpg")));
        for (int d = 0; d < 16; d++) uris.add(Uri.parse("content://org.other.docs/" + d + "/same.txt"));
        rn.ctx.onNewIntent(host, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        got = pendingAfterEvent(2);
        JavaOnlyArray files = (JavaOnlyArray) got.getArray("files");
        assertEquals(17, files.size());
        assertEquals("text/plain", files.getMap(0).getString("mime"));
        // Files of one display name, several copied within one millisecond, keep their own content.
        for (int i = 1; i < 17; i++)
            assertEquals("" + (i - 1), new String(Files.readAllBytes(new File(Uri.parse(files.getMap(i).getString("path")).getPath()).toPath())));
        // The second intent has no EXTRA_TEXT, and the first share's "look" is not carried over.
        assertEquals("", got.getString("text"));
        assertEquals(2, got.getInt("skipped"));

        TestPromise p = new TestPromise();
        share.clear(p);
        assertEquals(true, p.await());
        // The folder survives but is empty, which includes the photo copied by the first share.
        assertEquals(0, copy.getParentFile().list().length);
    }
}
