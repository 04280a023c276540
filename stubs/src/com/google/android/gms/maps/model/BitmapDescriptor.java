// Stand-in for Google Play services' BitmapDescriptor (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps.model;

/** A marker image: here only the drawable resource it names. */
public final class BitmapDescriptor {
    private final int _resourceId;

    BitmapDescriptor(int resourceId) {
        _resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(_resourceId) + "}";
    }
}
