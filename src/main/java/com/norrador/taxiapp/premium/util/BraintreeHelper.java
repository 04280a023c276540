/*
 * Creates a Braintree payment fragment for an activity with a fixed tokenization key, and logs any
 * failure to create it.
 */
package com.norrador.taxiapp.premium.util;

import android.app.Activity;

import com.braintreepayments.api.BraintreeFragment;
import com.norrador.taxiapp.premtest.Common;

public class BraintreeHelper {
    private static final String TOKENIZATION_KEY = "YOUR_BRAINTREE_TOKENIZATION_KEY";
    private static final String TOKENIZATION_KEY_TEST = "YOUR_BRAINTREE_SANDBOX_TOKENIZATION_KEY";

    public static BraintreeFragment getFragment(Activity activity) {
        BraintreeFragment frag = null;

        // Any exception from newInstance is logged and swallowed, so callers get null instead and
        // must check for it before use.
        try {
            frag = BraintreeFragment.newInstance(activity, TOKENIZATION_KEY);
        }
        catch (Exception ex) {
            Common.logError(ex, "BraintreeHelper.getFragment");
        }

        return frag;
    }
}
