package com.cyrerex.qr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrerex.R;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrizrakQrModuleTest {

    @Test
    public void scanOpensTheScannerWithItsStringsAndCancelResolvesNull() {
        ReactHarness rn = new ReactHarness();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        rn.resume(host);
        PrizrakQrModule qr = rn.module("PrizrakQr");
        TestPromise p = new TestPromise();
        qr.scan(p);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(QrScanActivity.class.getName(), started.intent.getComponent().getClassName());
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, started.intent).setup().get();
        List<TextView> texts = new ArrayList<>();
        collectTexts(scanner.getWindow().getDecorView(), texts);
        assertEquals("Наведите камеру на QR-код", scanner.getString(R.string.qr_hint));
        assertEquals(scanner.getString(R.string.qr_hint), texts.get(0).getText().toString());
        TextView cancel = texts.get(1);
        assertEquals(scanner.getString(R.string.qr_cancel), cancel.getText().toString());

        cancel.performClick();
        assertTrue(scanner.isFinishing());
        rn.result(host, started.requestCode, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertNull(p.await());
    }

    private static void collectTexts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
