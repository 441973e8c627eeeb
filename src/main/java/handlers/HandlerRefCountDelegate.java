package handlers;

import android.os.Handler;

import com.calvelin.xheycamerasdk.utils.Releasable;

import refcount.RefCountDelegate;

/**
 * Releases its target on the thread of handler, where the target's GL state lives.
 */
public final class HandlerRefCountDelegate implements RefCountDelegate {
  public Handler handler;
  public Releasable target;

  public HandlerRefCountDelegate(Handler handler, Releasable target) {
    this.handler = handler;
    this.target = target;
  }
}
