/*
 * Robolectric tests that call four native modules through the ReactHarness and compare what they
 * resolve with shadowed device state. Each test fetches a module by its React name and changes
 * shadow state such as system bars, installer, power manager, window flags, Build fields or
 * Settings. It then reads the module's answer through ok. host makes a set-up Activity and hands
 * it to the harness's resume, so a test can check behaviour both before and after an activity
 * exists.
 */
package com.cyrerex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.cyrerex.background.PrizrakBackgroundModule;
import com.cyrerex.call.PrizrakVersionModule;
import com.cyrerex.keystore.PrizrakScreenModule;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.callStaticMethod;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

/** PrizrakInsets, PrizrakBackground, PrizrakVersion and PrizrakScreen against Robolectric's device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
    private final ReactHarness rn = new ReactHarness();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls a promise-taking module method with a new TestPromise and returns what await gives
     * back, the resolved value.
     */
    private static Object ok(Consumer<TestPromise> call) { TestPromise p = new TestPromise(); call.accept(p); return p.await(); }

    private Activity host() {
        // setup() carries the Activity through create, start and resume before the harness is told
        // of it.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        rn.resume(a);
        return a;
    }

    /** Robolectric's system UI with a status bar (24 dp) and three-button navigation (48 dp). */
    private static void systemBars() throws Exception {
        String ui = "org.robolectric.shadows.SystemUi";
        // SystemUi is found by name and called by reflection; its default-display instance gets a
        // standard status bar and three-button navigation.
        callInstanceMethod(callStaticMethod(Class.forName(ui), "systemUiForDefaultDisplay"), "setBehavior",
            bar(ui, "StatusBarBehavior", "STANDARD_STATUS_BAR"), bar(ui, "NavigationBarBehavior", "THREE_BUTTON_NAVIGATION"));
    }

    private static ClassParameter<?> bar(String ui, String type, String value) throws Exception {
        // Pairs the nested type SystemUi$<type> with the value of SystemUi's static field of that
        // name, forming one typed argument for setBehavior.
        return ClassParameter.from(Class.forName(ui + "$" + type), getStaticField(Class.forName(ui), value));
    }

    /**
     * At xhdpi one dp is two pixels; the expected insets below are in dp.
     */
    @Test @Config(qualifiers = "xhdpi")
    public void insetsInDpOrZerosWithoutActivity() throws Exception {
        PrizrakInsetsModule m = rn.module("PrizrakInsets");
        // Before any activity exists, all four sides resolve as 0.0.
        assertEquals(JavaOnlyMap.of("left", 0.0, "top", 0.0, "right", 0.0, "bottom", 0.0), ok(m::getInsets));
        systemBars();
        host();
        // Once the bars are set and an activity is resumed, their heights come back as top and
        // bottom.
        assertEquals(JavaOnlyMap.of("left", 0.0, "top", 24.0, "right", 0.0, "bottom", 48.0), ok(m::getInsets));
    }

    @Test
    public void installerPackage() {
        // Records both the initiating and the installing package for this app on the shadow
        // package manager.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", ok(((PrizrakBackgroundModule) rn.module("PrizrakBackground"))::installerPackage));
    }

    @Test
    public void batteryOptimisationStateAndRequest() {
        PrizrakBackgroundModule m = rn.module("PrizrakBackground");
        // This is false until the shadow power manager lists this package as exempt.
        assertEquals(false, ok(m::isIgnoringBatteryOptimizations));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, ok(m::isIgnoringBatteryOptimizations));
        Activity a = host();
        // The request resolves true and starts a settings activity whose data is "package:"
        // followed by the app's package name.
        assertEquals(true, ok(m::requestIgnoreBatteryOptimizations));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:com.cyrerex", i.getDataString());
    }

    @Test
    public void versionConstantsOfTheAppAsBuilt() {
        PrizrakVersionModule m = rn.module("PrizrakVersion");
        assertEquals("1.0.0", m.getConstants().get("VERSION"));
        assertEquals(1, m.getConstants().get("CODE"));
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() {
        PrizrakScreenModule m = rn.module("PrizrakScreen");
        TestPromise none = new TestPromise();
        m.setSecure(true, none);
        // With no activity, the promise is rejected with code NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", none.awaitReject());
        Activity a = host();
        ok(p -> m.setSecure(true, p));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ok(p -> m.setSecure(false, p));
        // Passing false clears FLAG_SECURE again.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test @Config(qualifiers = "sw360dp")
    public void deviceInfoFromBuildSettingsAndConfiguration() {
        PrizrakScreenModule m = rn.module("PrizrakScreen");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("acme");
        ShadowBuild.setModel("A-1");
        // A device_name of a single space counts as blank, so deviceName falls back to
        // bluetooth_name.
        Settings.Global.putString(app.getContentResolver(), "device_name", " ");
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_name", "Pixel BT");
        JavaOnlyMap info = (JavaOnlyMap) ok(m::getDeviceInfo);
        assertEquals("Acme", info.getString("manufacturer"));
        assertEquals("acme", info.getString("brand"));
        assertEquals("A-1", info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("release"));
        assertEquals(35, info.getInt("sdk"));
        assertEquals("Pixel BT", info.getString("deviceName"));
        assertEquals(false, info.getBoolean("tablet"));
        Settings.Global.putString(app.getContentResolver(), "device_name", " Kitchen tablet ");
        // The "+" keeps the other qualifiers and raises the smallest width to 600 dp, which turns
        // tablet true; the non-blank device_name now wins, trimmed.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        info = (JavaOnlyMap) ok(m::getDeviceInfo);
        assertEquals("Kitchen tablet", info.getString("deviceName"));
        assertEquals(true, info.getBoolean("tablet"));
    }
}
