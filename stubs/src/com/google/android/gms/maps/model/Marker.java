// Stand-in for Google Play services' Marker (the real library needs Google's on-device services
// and is not served by the registries here).
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; remove() takes it off the list of the map that holds it. */
public final class Marker {
    private final String _id;
    private final List<Marker> _owner;
    private LatLng _position;
    private String _title;
    private String _snippet;

    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        _id = id;
        _owner = owner;
        _position = options.getPosition();
        _title = options.getTitle();
        _snippet = options.getSnippet();
    }

    public String getId() { return _id; }
    public LatLng getPosition() { return _position; }
    public String getTitle() { return _title; }
    public String getSnippet() { return _snippet; }

    public void setPosition(LatLng position) {
        _position = position;
    }

    public void setSnippet(String snippet) {
        _snippet = snippet;
    }

    public void remove() {
        _owner.remove(this);
    }
}
