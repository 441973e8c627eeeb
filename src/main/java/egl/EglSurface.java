package egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * A window surface on a Surface, or a 1x1 pbuffer without one, on an EglBase's context.
 */
public final class EglSurface {
  public EglBase base;
  public EGLSurface surface;

  public EglSurface(EglBase base, Surface window) {
    this.base = base;
    surface = EGL14.eglCreateWindowSurface(base.display, base.config, window, new int[] {EGL14.EGL_NONE}, 0);
  }

  public EglSurface(EglBase base) {
    this.base = base;
    surface = EGL14.eglCreatePbufferSurface(base.display, base.config,
        new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
  }

  public void makeCurrent() {
    EGL14.eglMakeCurrent(base.display, surface, surface, base.context);
  }

  public void release() {
    EGL14.eglDestroySurface(base.display, surface);
  }
}
