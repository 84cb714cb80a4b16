package com.cyrerex.video;

import android.view.TextureView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

// Registration of the native view 'PrizrakVideoView' (UIManager).
public class PrizrakVideoViewManager extends SimpleViewManager<TextureView> {
  @Override public String getName() { return "PrizrakVideoView"; }

  @Override public TextureView createViewInstance(ThemedReactContext ctx) {
    return new TextureView(ctx);
  }
}
