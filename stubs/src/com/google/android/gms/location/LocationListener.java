// Stand-in for Google Play services' location LocationListener (the real library needs Google's
// on-device services and is not served by the registries here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
