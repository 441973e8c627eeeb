package android.support.v4.media.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Thread and permission helpers.
 */
public final class b_2 {
  /** Runs task on handler's thread and waits until it has run. */
  public static void a(Handler handler, Runnable task) {
    if (handler.getLooper() == Looper.myLooper()) {
      task.run();
      return;
    }
    CountDownLatch done = new CountDownLatch(1);
    handler.post(() -> {
      try {
        task.run();
      } finally {
        done.countDown();
      }
    });
    try {
      done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** PERMISSION_GRANTED or PERMISSION_DENIED. */
  public static int g(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }

  public static void B(Activity activity, String[] permissions, int requestCode) {
    activity.requestPermissions(permissions, requestCode);
  }
}
