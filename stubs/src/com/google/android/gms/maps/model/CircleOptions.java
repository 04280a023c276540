// Stand-in for Google Play services' CircleOptions (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng _center;
    private double _radius;

    public CircleOptions center(LatLng center) {
        _center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        _radius = radius;
        return this;
    }

    /** Colours and stroke only matter when drawing, and nothing draws here. */
    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public LatLng getCenter() { return _center; }
    public double getRadius() { return _radius; }
}
