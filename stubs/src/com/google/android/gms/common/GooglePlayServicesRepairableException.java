// Stand-in for Google Play services' GooglePlayServicesRepairableException (the real library
// needs Google's on-device services and is not served by the registries here).
package com.google.android.gms.common;

/** Nothing here can be repaired, so the stand-in never throws one. */
public final class GooglePlayServicesRepairableException extends Exception {
    private int _connectionStatusCode;

    public int getConnectionStatusCode() {
        return _connectionStatusCode;
    }
}
