package com.cyrerex.testing;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No reactnativejni on the JVM: the bridge's native start is skipped. */
@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    public static void staticInit() {}
}
