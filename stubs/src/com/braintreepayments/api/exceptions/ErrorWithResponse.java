// Stand-in for Braintree's ErrorWithResponse (the real library needs Braintree's service and is
// not served by the registries here).
package com.braintreepayments.api.exceptions;

/** A request the payment service refused; the message says what was wrong. */
public class ErrorWithResponse extends Exception {
    public ErrorWithResponse(String message) {
        super(message);
    }
}
