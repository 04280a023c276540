// Stand-in for Google Play services' Place (the real library needs Google's on-device services and
// is not served by the registries here).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getAddress();
    LatLng getLatLng();
}
