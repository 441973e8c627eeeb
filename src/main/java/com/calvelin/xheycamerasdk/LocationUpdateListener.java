/*
 * Takes each fix from the platform, keeps it as the LocationManager2's lastLocation and tells the
 * page through the manager's callback. Status and provider events are ignored.
 */
package com.calvelin.xheycamerasdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import location.LocationManager2;

/**
 * Keeps each fix as the manager's last location and tells the page.
 */
public final class LocationUpdateListener implements LocationListener {
    private final LocationManager2 manager;

    public LocationUpdateListener(LocationManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored first, so the notification reads the new fix.
        manager.lastLocation = location;
        manager.callback.onLocationChanged();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
