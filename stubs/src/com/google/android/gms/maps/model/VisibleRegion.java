// Stand-in for Google Play services' VisibleRegion (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps.model;

/** The part of the map the camera shows. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
