/*
 * Registers PrizrakNoteView with React Native under the name 'PrizrakNoteView', creates each view
 * with its default record role and forwards the 'role' prop to it.
 */
package com.cyrerex.note;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

// Регистрация нативной вью 'PrizrakNoteView' (UIManager) + проп 'role'.
public class PrizrakNoteViewManager extends SimpleViewManager<PrizrakNoteView> {
  @Override public String getName() { return "PrizrakNoteView"; }

  @Override public PrizrakNoteView createViewInstance(ThemedReactContext ctx) {
    return new PrizrakNoteView(ctx);
  }

  /**
   * A null role prop reaches setRole, which falls back to the record role.
   */
  @ReactProp(name = "role")
  public void setRole(PrizrakNoteView v, String role) { v.setRole(role); }
}
