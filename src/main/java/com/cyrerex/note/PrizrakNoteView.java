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
  private final String mirrorRole;
  private String role;
  private boolean mirror = true;
  private Surface surface;

  public PrizrakNoteView(Context ctx) {
    this(ctx, "record");
  }

  /** A view of another module: mirrorRole is shown mirrored and is the role before setRole. */
  protected PrizrakNoteView(Context ctx, String mirrorRole) {
    super(ctx);
    this.mirrorRole = mirrorRole;
    this.role = mirrorRole;
    setSurfaceTextureListener(this);
  }

  /** Whether the module that takes the surfaces exists. */
  protected boolean hasModule() { return PrizrakVideoNoteModule.instance != null; }

  /** Hands the module a surface (null: none) under a role. */
  protected void setModuleSurface(String role, Surface s) { PrizrakVideoNoteModule.instance.setSurface(role, s); }

  private void applyMirror() {
    // Зеркалим только роль record.
    setScaleX(mirror ? -1f : 1f);
  }

  private void register() {
    // Without a module instance nothing registers. The next texture availability or setRole call
    // tries again.
    if (!hasModule()) return;
    SurfaceTexture st = getSurfaceTexture();
    if (st == null) return;
    // Старый Surface (если был) — освободить перед новым.
    if (surface != null) { try { surface.release(); } catch (Throwable ignore) {} }
    surface = new Surface(st);
    // The module receives the surface under the current role.
    setModuleSurface(role, surface);
  }

  private void unregister() {
    if (hasModule()) {
      // The module's slot for this role is cleared before the surface is released.
      setModuleSurface(role, null);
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
    // A null role falls back to record (mirrorRole).
    if (role == null) role = mirrorRole;
    // The previous role's slot is cleared, since register() releases the surface it holds.
    if (isAvailable() && hasModule()) setModuleSurface(this.role, null);
    this.role = role;
    // Only the role record (mirrorRole) is mirrored, and any other value clears the mirror.
    this.mirror = mirrorRole.equals(role);
    applyMirror();
    // Если текстура уже готова — переподключаем к новой роли.
    if (isAvailable()) register();
  }
}
