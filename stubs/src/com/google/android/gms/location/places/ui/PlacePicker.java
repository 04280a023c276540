// Stand-in for Google Play services' PlacePicker (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The place picker is an activity of Play services, which this device does not have. build()
 * returns the ACTION_PICK_PLACE intent only when some activity answers it, and otherwise throws
 * GooglePlayServicesNotAvailableException, as the real builder does without Play services.
 * The picked place comes back in the result's extras: "place_address" (a string),
 * "place_latitude" and "place_longitude" (doubles).
 */
public class PlacePicker {
    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    private static final String EXTRA_ADDRESS = "place_address";
    private static final String EXTRA_LATITUDE = "place_latitude";
    private static final String EXTRA_LONGITUDE = "place_longitude";

    /** Returns the picked place, or null when the result holds none. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE))
            return null;
        return new PickedPlace(intent.getStringExtra(EXTRA_ADDRESS),
                new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0)));
    }

    public static class IntentBuilder {
        private final Intent _intent = new Intent(ACTION_PICK_PLACE);

        /** The area the picker opens on; the answering activity picks its place without it. */
        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            if (activity.getPackageManager().resolveActivity(_intent, 0) == null)
                throw new GooglePlayServicesNotAvailableException(1);
            return new Intent(_intent);
        }
    }

    private static final class PickedPlace implements Place {
        private final String _address;
        private final LatLng _latLng;

        PickedPlace(String address, LatLng latLng) {
            _address = address;
            _latLng = latLng;
        }

        public CharSequence getAddress() { return (_address != null) ? _address : ""; }
        public LatLng getLatLng() { return _latLng; }
    }
}
