// Stand-in for Google Play services' BitmapDescriptor (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps.model;

/** A marker image; nothing draws here, so it holds nothing. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
