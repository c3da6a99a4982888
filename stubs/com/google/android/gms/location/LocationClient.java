// Stand-in for Google Play services' LocationClient (location service, not to be had here): once connected it
// hands on the newest last known location of Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
    private final LocationManager locationManager;
    private boolean connected;

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This connects at once with no callbacks, where Play services connects asynchronously and
     * reports to onConnected.
     */
    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        Location last = null;
        if (connected) {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        }
        return last;
    }
}
