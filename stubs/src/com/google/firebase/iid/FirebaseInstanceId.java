// Stand-in for Firebase's FirebaseInstanceId (the real library needs Google's on-device services
// and is not served by the registries here).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install's push token: made once from a random UUID and kept in shared preferences. Like the
 * real class it needs no context from the caller: it uses the running application's.
 */
public final class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static final String PREF_TOKEN = "token";
    private static FirebaseInstanceId _instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (_instance == null)
            _instance = new FirebaseInstanceId();
        return _instance;
    }

    /** The token, or null while no application is running to keep it. */
    public synchronized String getToken() {
        Context app = currentApplication();
        if (app == null)
            return null;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(PREF_TOKEN, null);
        if (token == null) {
            token = "stand-in-" + UUID.randomUUID().toString();
            prefs.edit().putString(PREF_TOKEN, token).commit();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
