/*
 * Tests the adsys_amap channel's getLocation and setOnce by simulating GPS fixes on the shadow
 * LocationManager and reading the latitude and longitude map that the channel answers. AMap calls
 * back on its own threads, so deliver advances the main looper and also sleeps for real time, and
 * feed repeats fixes until the answered latitude changes. Before building MainActivity, every test
 * grants both location permissions and clears the plugin's static last once status, so setOnce
 * from one test does not carry into the next.
 */
package com.pelletro.adsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.pelletro.adsys.adsys_amap.AdsysAmapPlugin;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmapChannelTest {
  private MainActivity activity;
  private LocationManager locationManager;

  @Before
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    AdsysAmapPlugin.Companion.setLastOnceStatus(null);
    locationManager = (LocationManager) app.getSystemService(LocationManager.class);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @SuppressWarnings("unchecked")
  private Map<String, Double> location() throws Exception {
    return (Map<String, Double>) DartSide.call(activity, "adsys_amap", "getLocation", null).value;
  }

  /** Hands AMap one GPS fix and gives its own threads time to call back. */
  private void deliver(double latitude, double longitude) throws Exception {
    // The wall-clock and elapsed-realtime times are both set to now, so the fix carries a current
    // timestamp.
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locationManager).simulateLocation(fix);
    // Five rounds give 2.5 s of looper time and about 100 ms of real time for AMap's threads to
    // answer.
    for (int j = 0; j < 5; j++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(20);
    }
  }

  /** Feeds the fix until the answer's latitude differs from before's. */
  private Map<String, Double> feed(double latitude, double longitude, Map<String, Double> before) throws Exception {
    // At most 100 deliveries; checking only the latitude is enough because every point fed in
    // these tests has a different latitude from the one before.
    for (int i = 0; i < 100; i++) {
      deliver(latitude, longitude);
      Map<String, Double> now = location();
      if (!now.get("latitude").equals(before.get("latitude"))) {
        return now;
      }
    }
    throw new AssertionError("no fix arrived");
  }

  private static void assertNear(double latitude, double longitude, Map<String, Double> answer) {
    // AMap shifts fixes inside China to GCJ-02 by a few hundred metres
    assertEquals(latitude, answer.get("latitude"), 0.01);
    assertEquals(longitude, answer.get("longitude"), 0.01);
    // The answer must not equal the raw fix exactly, which shows it went through AMap's conversion
    // and was not simply echoed back.
    assertNotEquals(latitude, answer.get("latitude"), 0);
  }

  @Test
  public void getLocationStartsAtZeroAndAnswersEachFix() throws Exception {
    Map<String, Double> first = location();
    // Before any fix, getLocation answers zeros instead of failing.
    assertEquals(Map.of("latitude", 0.0, "longitude", 0.0), first);

    Map<String, Double> fix = feed(31.2304, 121.4737, Map.copyOf(first));
    assertNear(31.2304, 121.4737, fix);
    // A second point, 0.001 degrees further on, must also come through, so every fix is answered
    // and not only the first.
    assertNear(31.2314, 121.4747, feed(31.2314, 121.4747, Map.copyOf(fix)));
  }

  @Test
  public void onceModeKeepsItsFirstFixUntilContinuousModeRestartsLocating() throws Exception {
    assertEquals(true, DartSide.call(activity, "adsys_amap", "setOnce", "{\"isOnce\": true}").value);
    Map<String, Double> failed = Map.copyOf(location());
    // AMap has had no fix in this run yet (JUnit runs this test first), so with none coming
    // its single attempt ends in an error; the next call has to locate again
    for (int i = 0; i < 100 && ShadowLog.getLogs().stream().noneMatch(log -> log.tag.equals("AmapError")); i++) {
      // Up to 100 rounds of 5 s of looper time, ending as soon as a log with tag AmapError
      // appears.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      Thread.sleep(100);
    }
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.tag.equals("AmapError")));
    Map<String, Double> fix = feed(31.2304, 121.4737, failed);
    // Five more fixes at a new point leave the answer unchanged, because once mode keeps its first
    // fix.
    for (int i = 0; i < 5; i++) {
      deliver(31.2314, 121.4747);
    }
    assertEquals(fix, location());

    assertEquals(true, DartSide.call(activity, "adsys_amap", "setOnce", "{\"isOnce\": false}").value);
    Map<String, Double> restarted = location();
    // Turning once mode off restarts locating, so the answer falls back to zeros until a new fix
    // arrives.
    assertEquals(Map.of("latitude", 0.0, "longitude", 0.0), restarted);
    assertNear(31.2314, 121.4747, feed(31.2314, 121.4747, Map.copyOf(restarted)));
  }
}
