package gl;

import com.calvelin.xheycamerasdk.Logger;

import javax.microedition.khronos.egl.EGL10;

import egl.Egl10ContextHolder;
import egl.EglBase;
import egl.EglSurface;
import egl.EglSurfaceHolder;

/**
 * Run on "EglMediaThread": makes the EGL context that the camera texture, MediaKit and the GL
 * preview share, current on that thread, and exposes it through the holder.
 */
public final class EglSetupTask implements Runnable {
  private final EglSurfaceHolder holder;

  public EglSetupTask(EglSurfaceHolder holder, int kind) {
    this.holder = holder;
  }

  @Override
  public void run() {
    EglBase base = new EglBase(null, false);
    new EglSurface(base).makeCurrent();
    EglSurfaceHolder shared = new EglSurfaceHolder();
    shared.context = base.context;
    shared.handler = holder.handler;
    holder.sharedContext = shared;
    Egl10ContextHolder egl10 = new Egl10ContextHolder();
    try {
      egl10.context = ((EGL10) javax.microedition.khronos.egl.EGLContext.getEGL()).eglGetCurrentContext();
    } catch (LinkageError e) {
      // a host without Android's EGL10 binding (Robolectric): the GL view then shares no context
      Logger.w("EglSetupTask", "no EGL10: " + e);
    }
    holder.context = egl10;
  }
}
