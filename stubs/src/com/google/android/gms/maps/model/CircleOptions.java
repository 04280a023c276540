// Stand-in for Google Play services' CircleOptions (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private double _radius;

    /** Only the radius is read here (to scale the map); the centre matters when drawing. */
    public CircleOptions center(LatLng center) {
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

    public double getRadius() { return _radius; }
}
