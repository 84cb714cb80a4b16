package com.cyrerex.video;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

// Registration of the native view 'PrizrakVideoView' (UIManager) + prop 'role'.
public class PrizrakVideoViewManager extends SimpleViewManager<PrizrakVideoView> {
  @Override public String getName() { return "PrizrakVideoView"; }

  @Override public PrizrakVideoView createViewInstance(ThemedReactContext ctx) {
    return new PrizrakVideoView(ctx);
  }

  /** "local" (mirrored camera preview) or "remote" (the peer); null becomes local in the view. */
  @ReactProp(name = "role")
  public void setRole(PrizrakVideoView v, String role) { v.setRole(role); }
}
