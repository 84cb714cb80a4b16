package com.cyrerex.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Android view of call video: a TextureView over a SurfaceTexture. When the texture is ready (or
 * the role changes) it registers its surface with PrizrakVideoModule under the role ('local' is
 * shown mirrored, 'remote' shows the peer).
 */
public class PrizrakVideoView extends TextureView implements TextureView.SurfaceTextureListener {
  private String role = "local";
  private boolean mirror = false;
  private Surface surface;

  public PrizrakVideoView(Context ctx) {
    super(ctx);
    setSurfaceTextureListener(this);
  }

  private void applyMirror() {
    setScaleX(mirror ? -1f : 1f);
  }

  private void register() {
    // Without a module instance nothing registers; the next texture or setRole tries again.
    if (PrizrakVideoModule.instance == null) return;
    SurfaceTexture st = getSurfaceTexture();
    if (st == null) return;
    // The previous Surface (if any) is released before the new one.
    if (surface != null) { try { surface.release(); } catch (Throwable ignore) {} }
    surface = new Surface(st);
    PrizrakVideoModule.instance.setSurface(role, surface);
  }

  private void unregister() {
    if (PrizrakVideoModule.instance != null) {
      // The module's slot for this role is cleared before the surface is released.
      PrizrakVideoModule.instance.setSurface(role, null);
    }
    if (surface != null) {
      try { surface.release(); } catch (Throwable ignore) {}
      surface = null;
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
    applyMirror();
    register();
  }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {}

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
    unregister();
    return true;  // the platform releases the SurfaceTexture
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}

  public void setRole(String role) {
    // A null role falls back to local.
    if (role == null) role = "local";
    this.role = role;
    // Only the local camera is mirrored.
    this.mirror = "local".equals(role);
    applyMirror();
    // A texture that is already there is registered under the new role.
    if (isAvailable()) register();
  }
}
