// Stand-in for Google Play services' Circle (the real library needs Google's on-device services
// and is not served by the registries here).
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a map; remove() takes it off the list of the map that holds it. */
public final class Circle {
    private final List<Circle> _owner;
    private final double _radius;

    public Circle(CircleOptions options, List<Circle> owner) {
        _owner = owner;
        _radius = options.getRadius();
    }

    public double getRadius() { return _radius; }

    public void remove() {
        _owner.remove(this);
    }
}
