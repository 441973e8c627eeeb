/*
 * Holds one EGLContext and builds GlThreadAttacher objects that all share it, so each caller
 * thread can get its own attached surface over the same context; each create call attaches at once
 * inside the constructor.
 */
package com.calvelin.xheycamerasdk.gles;

import android.opengl.EGLContext;
import android.view.Surface;

import annotations.Keep;

@Keep
public class GlThreadAttacherFactory {
  private EGLContext eglContext;

  public GlThreadAttacherFactory(EGLContext eglContext) {
    this.eglContext = eglContext;
  }

  public GlThreadAttacher create() {
    return new GlThreadAttacher(eglContext);
  }

  public GlThreadAttacher create(Surface surface) {
    return new GlThreadAttacher(eglContext, surface);
  }

  public GlThreadAttacher create(Surface surface, boolean recordable) {
    return new GlThreadAttacher(eglContext, surface, recordable);
  }

  public EGLContext getEglContext() {
    return eglContext;
  }
}
