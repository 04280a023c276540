// Stand-in for Google Play services' BitmapDescriptorFactory (the real library needs Google's
// on-device services and is not served by the registries here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
