// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (the real library
// needs Google's on-device services and is not served by the registries here).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
