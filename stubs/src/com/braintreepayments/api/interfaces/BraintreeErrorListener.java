// Stand-in for Braintree's BraintreeErrorListener (the real library needs Braintree's service and
// is not served by the registries here).
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
