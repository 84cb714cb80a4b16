/*
 * Robolectric tests of PrizrakQrModule's scan flow. scan builds a harness and a resumed host
 * activity, calls scan, starts QrScanActivity from the intent the host was asked to launch, lets
 * the test act as the camera side, then passes the scanner's result code and intent back to the
 * harness. The tests check the cancel path, the permission and camera rejects, and that a QR frame
 * given to analyze resolves its text. frame builds that frame from a zxing QR matrix through
 * reflection proxies of CameraX's ImageProxy.
 */
package com.cyrerex.qr;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;

import com.cyrerex.R;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

@RunWith(RobolectricTestRunner.class)
public class PrizrakQrModuleTest {

    /** JavaScript's scan: the scanner starts from the module's intent, the camera side acts, its result comes back. */
    private static TestPromise scan(Consumer<QrScanActivity> camera) {
        ReactHarness rn = new ReactHarness();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the host lets the module start the scanner for a result from it.
        rn.resume(host);
        PrizrakQrModule qr = rn.module("PrizrakQr");
        TestPromise p = new TestPromise();
        qr.scan(p);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(QrScanActivity.class.getName(), started.intent.getComponent().getClassName());
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, started.intent).setup().get();
        camera.accept(scanner);
        // The scanner's result is passed back as the host's activity result, which is what
        // resolves or rejects p.
        rn.result(host, started.requestCode, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return p;
    }

    @Test
    public void scanOpensTheScannerWithItsStringsAndCancelResolvesNull() {
        TestPromise p = scan(scanner -> {
            List<TextView> texts = new ArrayList<>();
            collectTexts(scanner.getWindow().getDecorView(), texts);
            // The hint resource must hold this Russian text; the next checks compare views against
            // the resources.
            assertEquals("Наведите камеру на QR-код", scanner.getString(R.string.qr_hint));
            // In tree order the first TextView is the hint and the second is the cancel button.
            assertEquals(scanner.getString(R.string.qr_hint), texts.get(0).getText().toString());
            TextView cancel = texts.get(1);
            assertEquals(scanner.getString(R.string.qr_cancel), cancel.getText().toString());

            cancel.performClick();
            assertTrue(scanner.isFinishing());
        });
        // A cancelled scan resolves with null instead of rejecting.
        assertNull(p.await());
    }

    @Test
    public void deniedPermissionRejectsNoPermissionAndACameraThatCannotStartRejectsCamera() {
        assertEquals("no-permission", scan(scanner -> {
            ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
            // Answering the permission request with DENIED must end the scan with no-permission.
            scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        }).awaitReject());
        // Permission given: CameraX starts on its own threads and finds no camera on this host.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("camera", scan(scanner -> {
            // Idles for up to 30 s of wall time until the scanner finishes after failing to start
            // a camera.
            long end = System.currentTimeMillis() + 30_000;
            while (!scanner.isFinishing() && System.currentTimeMillis() < end) ReactHarness.idle();
        }).awaitReject());
    }

    @Test
    public void aQrCodeInACameraFrameResolvesItsText() throws Exception {
        // The same text must decode from a tightly packed plane, a plane with 16 bytes of row
        // padding and an inverted code.
        assertEquals("prizrak:plain", scan(frame("prizrak:plain", 0, false)).await());
        assertEquals("prizrak:padded", scan(frame("prizrak:padded", 16, false)).await());
        assertEquals("prizrak:inverted", scan(frame("prizrak:inverted", 0, true)).await());
    }

    /**
     * CameraX's analyzer call with one frame: the luminance plane of a QR code, dark on light or
     * inverted, rows padded to the stride and the last row without its padding.
     */
    private static Consumer<QrScanActivity> frame(String text, int pad, boolean inverted) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int w = qr.getWidth(), h = qr.getHeight(), stride = w + pad;
        // The last row has no padding: with w 240 and pad 16 the buffer holds 256 * 239 + 240 =
        // 61424 bytes.
        byte[] y = new byte[stride * (h - 1) + w];
        // Padding bytes get a gray value that is neither the black nor the white of the code.
        Arrays.fill(y, (byte) 0x55);
        // Dark modules become 0 and light ones 255; inversion swaps them by flipping each bit
        // test.
        for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) y[r * stride + c] = (byte) (qr.get(c, r) != inverted ? 0 : 255);
        // The plane answers buffer and row stride; every other method, pixel stride included,
        // returns 1.
        ImageProxy.PlaneProxy plane = proxy(ImageProxy.PlaneProxy.class, n -> n.equals("getBuffer") ? ByteBuffer.wrap(y) : n.equals("getRowStride") ? stride : 1);
        ImageProxy image = proxy(ImageProxy.class, n -> n.equals("getPlanes") ? new ImageProxy.PlaneProxy[] {plane} : n.equals("getWidth") ? (Object) w : n.equals("getHeight") ? h : null);
        // analyze is called through reflection with this single frame, as CameraX's analyzer
        // would.
        return scanner -> callInstanceMethod(scanner, "analyze", ClassParameter.from(ImageProxy.class, image));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Answers depend only on the method name, so arguments and overloads are ignored.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.apply(m.getName()));
    }

    /**
     * Collects TextViews depth-first in child order, which fixes the hint-then-cancel order used
     * above.
     */
    private static void collectTexts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
