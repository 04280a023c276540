// Stand-in for Google Play services' OnMapReadyCallback (the real library needs Google's
// on-device services and is not served by the registries here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
