// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (the real library
// needs Google's on-device services and is not served by the registries here).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services are not available (error " + errorCode + ").");
    }
}
