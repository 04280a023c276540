// Stand-in for Firebase's RemoteMessage (the real library needs Google's on-device services and
// is not served by the registries here).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A pushed message. Its data are the bundle's string values, less the keys the push service
 * keeps for itself ("from", "collapse_key", "message_type", "google.*", "gcm.*").
 */
public final class RemoteMessage {
    private final Map<String, String> _data = new HashMap<String, String>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof String) || key.equals("from") || key.equals("collapse_key")
                    || key.equals("message_type") || key.startsWith("google.") || key.startsWith("gcm."))
                continue;
            _data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(_data);
    }
}
