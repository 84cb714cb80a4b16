/*
 * Robolectric tests of the photo flow. The module's takePhoto starts PrizrakCameraActivity for a
 * result through a resumed host activity. The test builds that activity from the very intent it
 * started, acts on it, and passes the activity's result code and intent back to the harness, which
 * settles the promise. The tests cover closing and permission denial, a simulated CameraX save
 * that is upright-corrected by EXIF and optionally published to MediaStore, and orientMatrix for
 * all eight EXIF orientations.
 */
package com.cyrerex.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.camera.core.ImageCapture;

import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrizrakCameraModuleTest {

    /** JavaScript's takePhoto: the camera starts from the module's intent, acts, its result comes back. */
    private static TestPromise takePhoto(boolean gallery, Consumer<PrizrakCameraActivity> camera) {
        ReactHarness rn = new ReactHarness();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The harness needs a resumed activity, so the start-for-result goes through host and its
        // shadow records it.
        rn.resume(host);
        TestPromise p = new TestPromise();
        ((PrizrakCameraModule) rn.module("PrizrakCamera")).takePhoto(gallery, p);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PrizrakCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        // The activity is built from the started intent itself, so whatever the module put in it,
        // such as the gallery flag, reaches the activity.
        PrizrakCameraActivity cam = Robolectric.buildActivity(PrizrakCameraActivity.class, started.intent).setup().get();
        camera.accept(cam);
        // Returns the activity's result code and intent to the harness as the host's activity
        // result for the same request code.
        rn.result(host, started.requestCode, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        return p;
    }

    private static View view(Activity a, CharSequence textOrDescription) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on visible text or content description, and exactly one view may match.
        a.getWindow().getDecorView().findViewsWithText(found, textOrDescription, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void cameraOpensWithItsStringsCloseResolvesNullAndDeniedPermissionRejects() {
        assertNull(takePhoto(true, cam -> {
            view(cam, "Снять");
            view(cam, "Сменить камеру");
            view(cam, "⚡ Вспышка: авто");
            // Clicking the close control must finish the activity, and the promise must then
            // resolve null.
            view(cam, "✕").performClick();
            assertTrue(cam.isFinishing());
        }).await());
        assertEquals("no-permission", takePhoto(true, cam -> {
            // The permission request the activity made on creation is answered as denied, which
            // must reject with "no-permission".
            ShadowActivity.PermissionsRequest asked = shadowOf(cam).getLastRequestedPermission();
            cam.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        }).awaitReject());
    }

    /**
     * CameraX's part of a shot: the raw JPEG written where shoot() asked, then the callback shoot()
     * hands to takePicture (made here as shoot() makes it) told the image is saved.
     */
    private static Consumer<PrizrakCameraActivity> shot(int w, int h, int orientation) {
        return cam -> {
            try {
                // The raw file and the stamp passed to the callback must agree with each other,
                // because the callback works from both.
                File dir = new File(cam.getCacheDir(), "camera"), raw = new File(dir, "raw_20260101_120000_1.jpg");
                try (FileOutputStream os = new FileOutputStream(raw)) {
                    // A blank JPEG of the requested size, carrying only the EXIF orientation set
                    // next.
                    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, os);
                }
                ExifInterface exif = new ExifInterface(raw.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exif.saveAttributes();
                Class<?> k = null;
                // Tries the activity's anonymous classes $1, $2 and so on until one implements
                // OnImageSavedCallback. A missing class throws ClassNotFoundException, which
                // surfaces as an AssertionError.
                for (int i = 1; k == null || !ImageCapture.OnImageSavedCallback.class.isAssignableFrom(k); i++) k = Class.forName(PrizrakCameraActivity.class.getName() + "$" + i);
                // The first declared constructor is called with the activity, the directory, the
                // stamp and the raw file, the captured values as the callback is expected to take
                // them.
                Constructor<?> make = k.getDeclaredConstructors()[0];
                make.setAccessible(true);
                ((ImageCapture.OnImageSavedCallback) make.newInstance(cam, dir, "20260101_120000", raw)).onImageSaved(new ImageCapture.OutputFileResults(null));
                // After the save, the callback must have removed the raw file.
                assertFalse(raw.exists());
            } catch (Exception e) { throw new AssertionError(e); }
        };
    }

    @Test
    public void aShotIsNormalisedByExifReturnedAndCopiedToTheGalleryWhenAsked() {
        // 400x300 with normal orientation comes back at the same size, and with gallery off
        // nothing is published.
        ReadableMap small = (ReadableMap) takePhoto(false, shot(400, 300, ExifInterface.ORIENTATION_NORMAL)).await();
        assertEquals(400, small.getInt("w"));
        assertEquals(300, small.getInt("h"));
        assertEquals(0, gallery());
        // 3200x1800 rotated 90 becomes 1800x3200 upright and is then scaled by 1440/1800 = 0.8, so
        // the height becomes 3200 × 0.8 = 2560.
        ReadableMap photo = (ReadableMap) takePhoto(true, shot(3200, 1800, ExifInterface.ORIENTATION_ROTATE_90)).await();
        assertEquals(1440, photo.getInt("w"));
        assertEquals(2560, photo.getInt("h"));
        // The name is Prizrak_ followed by the stamp handed to the callback.
        assertEquals("Prizrak_20260101_120000.jpg", photo.getString("name"));
        File out = new File(Uri.parse(photo.getString("uri")).getPath());
        // The reported size must equal the output file's length on disk.
        assertEquals(out.length(), (long) photo.getDouble("size"));
        BitmapFactory.Options saved = new BitmapFactory.Options();
        // Reading bounds only confirms the stored pixels are upright 1440x2560, not just the
        // reported numbers.
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), saved);
        assertEquals(1440, saved.outWidth);
        assertEquals(2560, saved.outHeight);
        assertEquals(1, gallery());
    }

    /** Published photos in the album, as MediaStore (Robolectric's media provider) lists them. */
    private static int gallery() {
        // Counts only rows in Pictures/Prizrak with IS_PENDING 0, so an insert that was never
        // finished is not counted.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.RELATIVE_PATH + "=? AND " + MediaStore.Images.Media.IS_PENDING + "=0", new String[] {"Pictures/Prizrak"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void orientMatrixTurnsEachExifOrientationUpright() {
        // The image of point (1,2) for each orientation 1 to 8. For example, 2 mirrors x to
        // (-1,2), 3 turns it by 180 degrees to (-1,-2), and 6 gives (-2,1).
        float[][] want = {{1, 2}, {-1, 2}, {-1, -2}, {1, -2}, {2, 1}, {-2, 1}, {-2, -1}, {2, -1}};
        for (int o = 1; o <= 8; o++) {
            float[] p = {1, 2};
            PrizrakCameraActivity.orientMatrix(o).mapPoints(p);
            assertArrayEquals("orientation " + o, want[o - 1], p, 1e-4f);
        }
    }
}
