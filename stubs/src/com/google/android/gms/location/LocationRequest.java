// Stand-in for Google Play services' LocationRequest (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.location;

/**
 * What fixes are wanted. Only the priority chooses the device's providers here (see
 * FusedLocationProviderApi); every fix is handed on, so the intervals are not kept.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int _priority;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }

    int getPriority() {
        return _priority;
    }
}
