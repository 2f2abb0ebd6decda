/*
 * Stand-in for Google Play services location (its on-device service cannot run here): only the
 * members that MigraineFragment calls, answered from the platform LocationManager.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
