// Stand-in for Braintree's DataCollector (the real library needs Braintree's service and is not
// served by the registries here).
package com.braintreepayments.api;

import java.util.UUID;

/** Device data for fraud checks: here a JSON object with a random device session id. */
public class DataCollector {

    public static String collectDeviceData(BraintreeFragment fragment) {
        return "{\"device_session_id\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}";
    }
}
