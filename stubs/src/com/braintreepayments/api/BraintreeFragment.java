// Stand-in for Braintree's BraintreeFragment (the real library needs Braintree's service and is
// not served by the registries here).
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;

/**
 * The headless fragment a payment runs through. newInstance attaches one to the activity (or
 * finds the one attached) and registers the activity when it is a listener; results reach the
 * listeners on the main thread.
 */
public class BraintreeFragment extends Fragment {
    private static final String TAG = "com.braintreepayments.api.BraintreeFragment";

    private final List<BraintreeListener> _listeners = new ArrayList<BraintreeListener>();
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public static BraintreeFragment newInstance(Activity activity, String authorization) {
        FragmentManager fm = activity.getFragmentManager();
        BraintreeFragment fragment = (BraintreeFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new BraintreeFragment();  // the authorization only matters to Braintree's service
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        if (activity instanceof BraintreeListener)
            fragment.addListener((BraintreeListener) activity);
        return fragment;
    }

    public void addListener(BraintreeListener listener) {
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    void postNonce(final PaymentMethodNonce nonce) {
        _handler.post(new Runnable() {
            public void run() {
                for (BraintreeListener listener : new ArrayList<BraintreeListener>(_listeners)) {
                    if (listener instanceof PaymentMethodNonceCreatedListener)
                        ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(nonce);
                }
            }
        });
    }

    void postError(final Exception error) {
        _handler.post(new Runnable() {
            public void run() {
                for (BraintreeListener listener : new ArrayList<BraintreeListener>(_listeners)) {
                    if (listener instanceof BraintreeErrorListener)
                        ((BraintreeErrorListener) listener).onError(error);
                }
            }
        });
    }
}
