package tasks;

import handlers.HandlerRefCountDelegate;

/**
 * Posted to the delegate's handler by the last decRef: releases the delegate's target there.
 */
public final class CountDownRunnable implements Runnable {
  private final HandlerRefCountDelegate delegate;

  public CountDownRunnable(HandlerRefCountDelegate delegate, int kind) {
    this.delegate = delegate;
  }

  @Override
  public void run() {
    delegate.target.release();
  }
}
