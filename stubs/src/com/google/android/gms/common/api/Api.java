// Stand-in for Google Play services' Api (the real library needs Google's on-device services and
// is not served by the registries here).
package com.google.android.gms.common.api;

/** Names a service that a GoogleApiClient is built for. */
public final class Api {
}
