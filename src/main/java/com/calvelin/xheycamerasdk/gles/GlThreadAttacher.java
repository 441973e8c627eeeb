/*
 * Gives a thread its own EGL setup built on a shared EGLContext and makes it current, using either
 * an offscreen surface or one that draws to a given Surface. Each constructor attaches at once,
 * and isAttached records whether that produced a surface. Later calls to attachIfNeeded or
 * makeCurrent retry the setup, while detach tears it down so that the next attach rebuilds it.
 */
package com.calvelin.xheycamerasdk.gles;

import android.opengl.EGLContext;
import android.view.Surface;

import logging.ErrorLogger;

import annotations.Keep;

import egl.EglBase;
import egl.EglSurface;

@Keep
public class GlThreadAttacher {
  private EGLContext eglContext;
  private boolean isAttached;
  private Surface surface;

  /**
   * Passed to EglBase at setup, so it must be set before attach runs; only the three-argument
   * constructor sets it.
   */
  private boolean isRecordable = false;

  private EglBase eglBase;

  private EglSurface eglSurface;

  public GlThreadAttacher(EGLContext eglContext) {
    this.eglContext = eglContext;
    this.isAttached = attach();
  }

  public GlThreadAttacher(EGLContext eglContext, Surface surface) {
    this.eglContext = eglContext;
    this.surface = surface;
    this.isAttached = attach();
  }

  public GlThreadAttacher(EGLContext eglContext, Surface surface, boolean recordable) {
    this.eglContext = eglContext;
    this.isRecordable = recordable;
    this.surface = surface;
    this.isAttached = attach();
  }

  private void initIfNeeded() {
    try {
      if (eglBase == null) {
        eglBase = new EglBase(eglContext, isRecordable);
      }

      if (eglSurface == null) {
        EglSurface newSurface;
        if (surface != null) {
          newSurface = new EglSurface(eglBase, surface);
        } else {
          newSurface = new EglSurface(eglBase);
        }
        // Only a surface that became current is kept.
        newSurface.makeCurrent();
        eglSurface = newSurface;
      }
    } catch (Exception exception) {
      // Errors are logged and not thrown, so eglBase or eglSurface can remain null after a
      // failure; attach then reports it.
      ErrorLogger.log("init failed: ", exception, "GlThreadAttacher");
    }
  }

  /**
   * The surface is freed before the EglBase that created it, and both fields are nulled so that
   * initIfNeeded builds fresh objects next time.
   */
  private void release() {
    try {
      if (eglSurface != null) {
        eglSurface.release();
        eglSurface = null;
      }

      if (eglBase != null) {
        eglBase.release();
        eglBase = null;
      }
    } catch (Exception exception) {
      ErrorLogger.log("release failed: ", exception, "GlThreadAttacher");
    }
  }

  /**
   * Success means a current surface exists; initIfNeeded skips objects already built, so repeated
   * calls reuse them.
   */
  public boolean attach() {
    initIfNeeded();
    return eglSurface != null;
  }

  public void detach() {
    release();
    isAttached = false;
  }

  public boolean attachIfNeeded() {
    if (isAttached) {
      return true;
    }
    isAttached = attach();
    return isAttached;
  }

  /**
   * Re-attaches after a detach or a failed start; on success the kept surface is made current
   * again on every call.
   */
  public boolean makeCurrent() {
    if (!isAttached) {
      isAttached = attach();
      if (!isAttached) {
        return false;
      }
    }
    eglSurface.makeCurrent();
    return true;
  }
}
