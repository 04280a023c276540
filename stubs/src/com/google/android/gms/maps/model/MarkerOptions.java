// Stand-in for Google Play services' MarkerOptions (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng _position;
    private String _title;
    private String _snippet;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    /** The icon, dragging and anchor only matter when drawing, and nothing draws here. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public LatLng getPosition() { return _position; }
    public String getTitle() { return _title; }
    public String getSnippet() { return _snippet; }
}
