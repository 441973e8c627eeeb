/*
 * Starts and stops location updates from the GPS and network providers for one shared listener,
 * and keeps the newest last-known fix found at start in lastLocation. startUpdates needs context,
 * systemLocationManager and listener set first. stopUpdates removes that listener from every
 * provider in one call.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.calvelin.xheycamerasdk.CameraEventCallback;
import com.calvelin.xheycamerasdk.Logger;

/**
 * Location for the camera page from the system's GPS and network providers.
 */
public final class LocationManager2 {
  /**
   * Order matters only on ties: a later provider's fix replaces lastLocation only when its time is
   * strictly newer, so on equal times the GPS fix stays.
   */
  private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

  public LocationListener listener;
  public CameraEventCallback callback;
  public Context context;
  public LocationManager systemLocationManager;
  public Location lastLocation;

  /** Does nothing until a location permission is granted. */
  public void startUpdates() {
    // Either fine or coarse permission is enough; the method returns early only when both are
    // missing.
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Logger.w("LocationManager", "startUpdates: no location permission");
      return;
    }
    for (String provider : PROVIDERS) {
      if (!systemLocationManager.isProviderEnabled(provider)) {
        continue;
      }
      try {
        // Asks for updates at most every 1000 ms with a minimum distance of 0, so even a still
        // device keeps getting fixes.
        systemLocationManager.requestLocationUpdates(provider, 1000L, 0f, listener);
        Location known = systemLocationManager.getLastKnownLocation(provider);
        // Keeps whichever known fix is newest; for example, GPS at time 100 then network at 250
        // leaves the network fix, while network at 80 would be ignored.
        if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
          lastLocation = known;
        }
      } catch (SecurityException e) {
        // A permission revoked between the check and the request lands here; the loop goes on to
        // the next provider.
        Logger.e("LocationManager", "startUpdates: " + e);
      }
    }
  }

  public void stopUpdates() {
    systemLocationManager.removeUpdates(listener);
  }
}
