/*
 * Builds the GL view's EGL10 contexts so they share objects with the context that the EGL media
 * thread published on the view. This lets the view sample the camera texture. destroyContext only
 * frees what createContext made.
 */
package camera;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Makes the GL view's context share the EGL media thread's, so the view can draw the camera
 * texture.
 */
public final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

  private final CameraGlSurfaceView view;

  public EglContextFactory(CameraGlSurfaceView view) {
    this.view = view;
  }

  @Override
  public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
    // Until the media thread has published a context, the view gets an unshared one and cannot see
    // the camera texture.
    EGLContext shared = view.sharedEglContext != null ? view.sharedEglContext : EGL10.EGL_NO_CONTEXT;
    return egl.eglCreateContext(display, config, shared, new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
  }

  @Override
  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
    egl.eglDestroyContext(display, context);
  }
}
