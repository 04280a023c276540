// Stand-in for Braintree's PaymentMethodNonceCreatedListener (the real library needs Braintree's
// service and is not served by the registries here).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface PaymentMethodNonceCreatedListener extends BraintreeListener {
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
