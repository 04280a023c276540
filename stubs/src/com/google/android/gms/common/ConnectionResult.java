// Stand-in for Google Play services' ConnectionResult (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * The outcome of connecting to Play services. Connecting never fails here, so none is made; the
 * stand-in would offer no resolution for a failure.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private int _errorCode;

    public int getErrorCode() {
        return _errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /** With no resolution there is nothing to start, as in the real class. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
