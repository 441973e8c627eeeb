package egl;

/**
 * An EGL10 view of the shared context, for GLSurfaceView's context factory.
 */
public final class Egl10ContextHolder {
  public javax.microedition.khronos.egl.EGLContext context;
}
