package com.cyrerex.player;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Registered by PrizrakAudioPackage; nothing calls it beyond its name. */
public class PrizrakPlayerModule extends ReactContextBaseJavaModule {

    public PrizrakPlayerModule(ReactApplicationContext ctx) { super(ctx); }

    @Override public String getName() { return "PrizrakPlayer"; }
}
