/*
 * Initialises the default EGL14 display, picks one RGBA8888 ES 2 config (recordable when asked),
 * and creates a context that shares objects with sharedContext when one is given. Failed
 * initialisation or context creation throws. release unbinds the context from the thread before
 * destroying it.
 */
package egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL14 display and an OpenGL ES 2 context that shares the given one's objects.
 */
public final class EglBase {
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  public EGLDisplay display;
  public EGLConfig config;
  public EGLContext context;

  public EglBase(EGLContext sharedContext, boolean recordable) {
    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    // The major and minor versions are written into version[0] and version[1].
    if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
      throw new RuntimeException("eglInitialize failed");
    }
    // When not recordable, the EGL_NONE in that slot ends the list early, and the 1 after it is
    // never read.
    int[] attributes = {
        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
        EGL14.EGL_NONE};
    EGLConfig[] configs = new EGLConfig[1];
    int[] count = new int[1];
    EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
    config = configs[0];
    context = EGL14.eglCreateContext(display, config,
        sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    if (context == null || context == EGL14.EGL_NO_CONTEXT) {
      throw new RuntimeException("eglCreateContext failed");
    }
  }

  public void release() {
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    EGL14.eglDestroyContext(display, context);
    EGL14.eglReleaseThread();
  }
}
