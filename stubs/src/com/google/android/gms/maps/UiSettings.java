// Stand-in for Google Play services' UiSettings (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps;

/** The map's gesture and toolbar switches. The stand-in map has neither, so they change nothing. */
public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
