package com.cyrerex.example;

import com.cyrerex.testing.ReactHarness;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: React Native's part and no more. Makes the context, asks PrizrakAudioPackage for its
 * modules and view managers, and prints each registered name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ReactHarness rn = new ReactHarness();
        for (NativeModule m : rn.modules) System.out.println("module " + m.getName());
        for (ViewManager<?, ?> v : rn.views) System.out.println("view   " + v.getName());
    }
}
