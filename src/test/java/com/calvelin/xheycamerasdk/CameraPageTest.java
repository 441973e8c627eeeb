package com.calvelin.xheycamerasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void starts() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    File dir = folder.newFolder("web");
    Files.writeString(new File(dir, "index.html").toPath(), "<html></html>");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
        .putExtra("appid", "app1").putExtra("secretKey", "secret").putExtra("mode", 0)
        .putExtra("resourceDir", dir.getPath());
    ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
    CameraActivity activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("URL " + shadowOf((WebView) activity.webView).getLastLoadedUrl());
    controller.pause().stop().destroy();
  }
}
