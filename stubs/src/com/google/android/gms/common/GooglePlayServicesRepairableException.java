// Stand-in for Google Play services' GooglePlayServicesRepairableException (the real library
// needs Google's on-device services and is not served by the registries here).
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
    private final int _connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        _connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return _connectionStatusCode;
    }
}
