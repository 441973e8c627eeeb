/*
 * Builds MainActivity once, then checks that OpenCV is loaded with a 4.x version and that each of
 * the three channels answers notImplemented to an unknown method name.
 */
package com.pelletro.adsys;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithOpenCvAndAnswersUnknownMethodsOnEachChannel() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertTrue(Core.getVersionString().startsWith("4."));
    for (String channel : new String[] {"adsys_amap", "adsys_duibi", "adsys_bianhao"}) {
      assertTrue(channel, DartSide.call(activity, channel, "foo", null).notImplemented);
    }
  }
}
