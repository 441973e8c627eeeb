package com.calvelin.xheycamerasdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts CameraActivity under Robolectric with the extras of -Dextras=JSON, prints the URL it
 * loads, then calls the bridge as the page's script calls androidCallbackHandler:
 * -Dcall=METHOD [-Dargs=JSON array of its string arguments], and prints each script the page gets.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraStart {
  @Test
  public void start() throws Exception {
    Intent intent = new Intent(CameraPage.app(), CameraActivity.class);
    JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = extras.get(key);
      if (value instanceof Integer) {
        intent.putExtra(key, (int) (Integer) value);
      } else if (value instanceof Boolean) {
        intent.putExtra(key, (boolean) (Boolean) value);
      } else {
        intent.putExtra(key, value.toString());
      }
    }
    CameraPage page = new CameraPage(intent);
    System.out.println("loaded: " + shadowOf((WebView) page.activity.webView).getLastLoadedUrl());
    page.scripts();
    String call = System.getProperty("call");
    if (call != null) {
      JSONArray args = new JSONArray(System.getProperty("args", "[]"));
      Class<?>[] types = new Class<?>[args.length()];
      Object[] values = new Object[args.length()];
      for (int i = 0; i < values.length; i++) {
        types[i] = String.class;
        values[i] = args.getString(i);
      }
      JsBridge.class.getMethod(call, types).invoke(page.bridge(), values);
    }
    for (String script : page.scripts()) {
      System.out.println("page: " + script);
    }
  }
}
