package egl;

import android.os.Handler;

/**
 * The EGL media thread's holder: its handler, its EGL10 context (an Egl10ContextHolder) and its
 * shared context (an EglSurfaceHolder whose context is the EGL14 context).
 */
public final class EglSurfaceHolder {
  public Object context;
  public Object sharedContext;
  public Handler handler;
}
