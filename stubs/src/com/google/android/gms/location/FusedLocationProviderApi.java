// Stand-in for Google Play services' FusedLocationProviderApi (the real library needs Google's
// on-device services and is not served by the registries here).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands on the device's own fixes: each request registers with Android's LocationManager, on the
 * network provider and, for PRIORITY_HIGH_ACCURACY, on GPS too, and passes every fix to the
 * listener on the main thread. Without the location permission the LocationManager's
 * SecurityException reaches the caller, as with the real API.
 */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> _registered =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager mgr = locationManager(client);
        removeLocationUpdates(client, listener);

        android.location.LocationListener forward = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        _registered.put(listener, forward);

        String[] providers = (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)
                ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
                : new String[] { LocationManager.NETWORK_PROVIDER };
        for (String provider : providers) {
            if (mgr.getAllProviders().contains(provider))
                mgr.requestLocationUpdates(provider, 0, 0f, forward, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = _registered.remove(listener);
        if (forward != null)
            locationManager(client).removeUpdates(forward);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
