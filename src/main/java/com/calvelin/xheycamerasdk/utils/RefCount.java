/*
 * Base class for reference-counted releasable objects. The count starts at one, and incRef and
 * decRef change it atomically. The decRef call that brings it to zero triggers the release.
 */
package com.calvelin.xheycamerasdk.utils;

import tasks.CountDownRunnable;

import com.calvelin.xheycamerasdk.Logger;

import annotations.Keep;

import java.util.concurrent.atomic.AtomicInteger;

import handlers.HandlerRefCountDelegate;

import refcount.RefCountDelegate;

@Keep
abstract public class RefCount implements Releasable {
  private final AtomicInteger refCount = new AtomicInteger(1);

  private RefCountDelegate delegate;

  public void decRef() {
    // An underflow is only logged and the decrement still runs, so a count at 0 moves to -1 and
    // never triggers a release again.
    if (refCount.get() <= 0) {
      Logger.e("RefCount", "decRef: refCount <= 0");
    }
    if (refCount.decrementAndGet() == 0) {
      if (delegate != null) {
        // Let the delegate's handler do the release.
        HandlerRefCountDelegate handlerDelegate = (HandlerRefCountDelegate) delegate;
        handlerDelegate.handler.post(new CountDownRunnable(handlerDelegate, 21));
      } else {
        release();
      }
    }
  }

  public int getRefCount() {
    return refCount.get();
  }

  public RefCountDelegate getRefCountDelegate() {
    return delegate;
  }

  public void incRef() {
    refCount.incrementAndGet();
  }

  public void setRefCountDelegate(RefCountDelegate delegate) {
    this.delegate = delegate;
  }
}
