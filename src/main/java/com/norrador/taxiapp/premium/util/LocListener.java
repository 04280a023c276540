/*
 * Receives location fixes and connection events, and supplies an activity for dialogs.
 */
package com.norrador.taxiapp.premium.util;

import android.app.Activity;
import android.location.Location;

public interface LocListener {
    void onLocUpdated(Location loc);
    void onServiceConnected();
    Activity getActivity();
}
