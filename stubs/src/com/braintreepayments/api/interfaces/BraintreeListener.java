// Stand-in for Braintree's BraintreeListener (the real library needs Braintree's service and is
// not served by the registries here).
package com.braintreepayments.api.interfaces;

/** What a BraintreeFragment's listeners have in common. */
public interface BraintreeListener {
}
