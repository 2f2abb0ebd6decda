/*
 * Stand-in for Google Play services location (its on-device service cannot run here): only the
 * members that MigraineFragment calls, answered from the platform LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
