package com.cyrerex.biometric;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Registered by PrizrakAudioPackage; nothing calls it beyond its name. */
public class PrizrakBiometricModule extends ReactContextBaseJavaModule {

    public PrizrakBiometricModule(ReactApplicationContext ctx) { super(ctx); }

    @Override public String getName() { return "PrizrakBiometric"; }
}
