// Stand-in for Google Play services' Projection (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/** Screen-to-map conversion; here just the region the camera showed when it was asked for. */
public final class Projection {
    private final VisibleRegion _region;

    Projection(VisibleRegion region) {
        _region = region;
    }

    public VisibleRegion getVisibleRegion() {
        return _region;
    }
}
