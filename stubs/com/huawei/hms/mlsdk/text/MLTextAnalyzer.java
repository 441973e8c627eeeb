// Stand-in for Huawei ML Kit's on-device text analyzer: it recognises for real by handing the
// frame's bitmap, as a PNG file, to Debian's tesseract ("tesseract in.png stdout").
package com.huawei.hms.mlsdk.text;

import android.graphics.Bitmap;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MLTextAnalyzer {
  /**
   * Runs tesseract on the calling thread and returns a Task that is already finished, so its
   * listeners run as soon as they are added; ML Kit completes this analysis asynchronously.
   */
  public Task<MLText> asyncAnalyseFrame(MLFrame frame) {
    Bitmap bitmap = frame == null ? null : frame.getPreviewBitmap();
    if (bitmap == null) {
      return Task.forException(new IllegalArgumentException("frame has no bitmap"));
    }
    File png = null;
    try {
      png = File.createTempFile("mlframe", ".png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream in = process.getInputStream()) {
        in.transferTo(text);
      }
      if (process.waitFor() != 0) {
        return Task.forException(new IOException("tesseract failed"));
      }
      return Task.forResult(new MLText(text.toString(StandardCharsets.UTF_8).trim()));
    } catch (IOException | InterruptedException e) {
      return Task.forException(e);
    } finally {
      if (png != null) {
        png.delete();
      }
    }
  }

  public void close() throws IOException {}
}
