// Stand-in for Google Play services' Api (the real library needs Google's on-device services and
// is not served by the registries here).
package com.google.android.gms.common.api;

/** Names a service that a GoogleApiClient is built for. */
public final class Api {
    private final String _name;

    public Api(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
