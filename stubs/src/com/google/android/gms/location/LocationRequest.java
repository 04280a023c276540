// Stand-in for Google Play services' LocationRequest (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.location;

/** What fixes are wanted. Only the priority chooses the device's providers here (see FusedLocationProviderApi). */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long _interval = 3600000;
    private long _fastestInterval = 600000;
    private int _priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        _fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }

    int getPriority() {
        return _priority;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + _priority + ", interval=" + _interval + ", fastest=" + _fastestInterval + "}";
    }
}
