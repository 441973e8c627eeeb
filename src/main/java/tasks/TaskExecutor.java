package tasks;

import android.os.Handler;
import android.os.Looper;

import com.calvelin.xheycamerasdk.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import reporting.ErrorReporter;

/**
 * Runs a task on another handler's thread and waits for it, and runs the page's uploads off the
 * main thread one at a time.
 */
public final class TaskExecutor {
  private static final ExecutorService uploads = Executors.newSingleThreadExecutor();

  /** Runs task on handler's thread and waits until it has run. */
  public static void runAndWait(Handler handler, Runnable task) {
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

  /** An HTTP PUT of body with the given headers. */
  public static void upload(String url, JSONObject headers, byte[] body, String authorization) {
    uploads.execute(() -> {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
          String key = keys.next();
          connection.setRequestProperty(key, headers.optString(key));
        }
        if (authorization != null && !authorization.isEmpty()) {
          connection.setRequestProperty("Authorization", authorization);
        }
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body);
        }
        Logger.i("MiscUtils", "upload: " + connection.getResponseCode());
        connection.disconnect();
      } catch (Exception e) {
        ErrorReporter.report("upload failed: ", e, "MiscUtils");
      }
    });
  }
}
