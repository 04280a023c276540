// Stand-in for Google Play services' GoogleApiClient (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the on-device services. Nothing needs to be reached, so connect() always succeeds:
 * the callbacks hear onConnected on the main thread.
 */
public class GoogleApiClient {
    private final Context _context;
    private final List<ConnectionCallbacks> _callbacks;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _connecting;
    private boolean _connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        _context = context;
        _callbacks = callbacks;
    }

    public Context getContext() {
        return _context;
    }

    public void connect() {
        _connecting = true;
        _handler.post(new Runnable() {
            public void run() {
                // A disconnect() before this ran cancels the connection.
                if (!_connecting)
                    return;
                _connecting = false;
                _connected = true;
                for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(_callbacks))
                    callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        _connecting = false;
        _connected = false;
    }

    public boolean isConnected() {
        return _connected;
    }

    public static final class Builder {
        private final Context _context;
        private final List<ConnectionCallbacks> _callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            _context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _callbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_context, _callbacks);
        }
    }
}
