package com.cyrerex.video;

import android.content.Context;
import android.view.Surface;

import com.cyrerex.note.PrizrakNoteView;

/**
 * Android view of call video: the note view's TextureView, registering its surface with
 * PrizrakVideoModule under the role ('local' is shown mirrored, 'remote' shows the peer).
 */
public class PrizrakVideoView extends PrizrakNoteView {
  public PrizrakVideoView(Context ctx) {
    super(ctx, "local");
  }

  @Override protected boolean hasModule() { return PrizrakVideoModule.instance != null; }

  @Override protected void setModuleSurface(String role, Surface s) { PrizrakVideoModule.instance.setSurface(role, s); }
}
