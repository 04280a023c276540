// Stand-in for Braintree's PaymentMethodNonce (the real library needs Braintree's service and is
// not served by the registries here).
package com.braintreepayments.api.models;

/** The one-time token that stands for a tokenized card. */
public class PaymentMethodNonce {
    private final String _nonce;

    public PaymentMethodNonce(String nonce) {
        _nonce = nonce;
    }

    public String getNonce() {
        return _nonce;
    }
}
