// Stand-in for Google Play services' MarkerOptions (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng _position;
    private String _title;
    private String _snippet;
    private BitmapDescriptor _icon;
    private boolean _draggable;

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

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        _draggable = draggable;
        return this;
    }

    /** The anchor only places the image when drawing, and nothing draws here. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public LatLng getPosition() { return _position; }
    public String getTitle() { return _title; }
    public String getSnippet() { return _snippet; }
    public BitmapDescriptor getIcon() { return _icon; }
    public boolean isDraggable() { return _draggable; }
}
