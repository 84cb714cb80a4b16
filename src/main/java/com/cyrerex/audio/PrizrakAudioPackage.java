/*
 * Gives React Native this app's native modules and view managers. Each createNativeModules call
 * builds a new instance of each of nineteen modules, and every one is bound to the application
 * context passed in. createViewManagers builds two view managers that take no context. Although
 * the class sits in the audio package, its list also draws on the root, background, biometric,
 * call, camera, files, keystore, note, player, qr, share, video, voice and whisper packages.
 */
package com.cyrerex.audio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.cyrerex.PrizrakInsetsModule;
import com.cyrerex.background.PrizrakBackgroundModule;
import com.cyrerex.biometric.PrizrakBiometricModule;
import com.cyrerex.call.PrizrakCallModule;
import com.cyrerex.call.PrizrakUdpModule;
import com.cyrerex.call.PrizrakVersionModule;
import com.cyrerex.camera.PrizrakCameraModule;
import com.cyrerex.files.PrizrakFilesModule;
import com.cyrerex.keystore.PrizrakKeystoreModule;
import com.cyrerex.keystore.PrizrakScreenModule;
import com.cyrerex.note.PrizrakNoteViewManager;
import com.cyrerex.note.PrizrakVideoNoteModule;
import com.cyrerex.player.PrizrakPlayerModule;
import com.cyrerex.qr.PrizrakQrModule;
import com.cyrerex.share.PrizrakShareModule;
import com.cyrerex.video.PrizrakVideoModule;
import com.cyrerex.video.PrizrakVideoViewManager;
import com.cyrerex.voice.PrizrakVoiceModule;
import com.cyrerex.whisper.PrizrakWhisperModule;

import java.util.ArrayList;
import java.util.List;

public class PrizrakAudioPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext ctx) {
        // Nothing is cached between calls, so every call returns new objects that hold the ctx
        // given to that call.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new PrizrakAudioModule(ctx));
        modules.add(new PrizrakVideoModule(ctx));
        modules.add(new PrizrakVoiceModule(ctx));
        modules.add(new PrizrakVideoNoteModule(ctx));
        modules.add(new PrizrakCallModule(ctx));
        modules.add(new PrizrakUdpModule(ctx));
        modules.add(new PrizrakVersionModule(ctx));
        modules.add(new PrizrakBiometricModule(ctx));
        modules.add(new PrizrakFilesModule(ctx));
        modules.add(new PrizrakBackgroundModule(ctx));
        modules.add(new PrizrakRingtoneModule(ctx));
        modules.add(new PrizrakWhisperModule(ctx));
        modules.add(new PrizrakShareModule(ctx));
        modules.add(new PrizrakKeystoreModule(ctx));
        modules.add(new PrizrakScreenModule(ctx));
        modules.add(new PrizrakPlayerModule(ctx));
        modules.add(new PrizrakQrModule(ctx));
        modules.add(new PrizrakCameraModule(ctx));
        // The insets module comes from the root com.cyrerex package and is added last.
        modules.add(new PrizrakInsetsModule(ctx));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext ctx) {
        // Unlike the modules above, the view managers are built without the context argument.
        List<ViewManager> views = new ArrayList<>();
        views.add(new PrizrakVideoViewManager());
        views.add(new PrizrakNoteViewManager());
        return views;
    }
}
