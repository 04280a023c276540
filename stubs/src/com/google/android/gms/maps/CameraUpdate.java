// Stand-in for Google Play services' CameraUpdate (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a target and zoom, or to fit bounds with a padding in pixels. */
public final class CameraUpdate {
    final LatLng _target;
    final float _zoom;
    final LatLngBounds _bounds;
    final int _padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        _target = target;
        _zoom = zoom;
        _bounds = bounds;
        _padding = padding;
    }
}
