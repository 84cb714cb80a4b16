package com.cyrerex.note;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Android-вью кружка: TextureView поверх SurfaceTexture. По готовности текстуры
 * (или при смене роли) регистрирует отрисовку в PrizrakVideoNoteModule
 * по роли ('record' отображается зеркально).
 */
public class PrizrakNoteView extends TextureView implements TextureView.SurfaceTextureListener {
  private String role = "record";
  private boolean mirror = false;
  private Surface surface;

  public PrizrakNoteView(Context ctx) {
    super(ctx);
    setSurfaceTextureListener(this);
  }

  private void applyMirror() {
    // Зеркалим только роль record.
    setScaleX(mirror ? -1f : 1f);
  }

  private void register() {
    // Without a module instance nothing registers. The next texture availability or setRole call
    // tries again.
    if (PrizrakVideoNoteModule.instance == null) return;
    SurfaceTexture st = getSurfaceTexture();
    if (st == null) return;
    // Старый Surface (если был) — освободить перед новым.
    if (surface != null) { try { surface.release(); } catch (Throwable ignore) {} }
    surface = new Surface(st);
    // The module receives the surface under the current role.
    PrizrakVideoNoteModule.instance.setSurface(role, surface);
  }

  private void unregister() {
    if (PrizrakVideoNoteModule.instance != null) {
      // The module's slot for this role is cleared before the surface is released.
      PrizrakVideoNoteModule.instance.setSurface(role, null);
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
    return true;  // SurfaceTexture освобождает платформа
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}

  public void setRole(String role) {
    // A null role falls back to record.
    if (role == null) role = "record";
    this.role = role;
    // Only the role record is mirrored, and any other value clears the mirror.
    this.mirror = "record".equals(role);
    applyMirror();
    // Если текстура уже готова — переподключаем к новой роли.
    if (isAvailable()) register();
  }
}
