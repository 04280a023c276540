/*
 * Keeps the Firebase instance ID token in private shared preferences so the app can read it
 * without a live lookup. onTokenRefresh stores each new token. getFirebaseToken reads the cached
 * value, falls back to the live token when nothing is cached, and returns the token with a
 * FIREBASE: prefix.
 */
package com.norrador.taxiapp.premium.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrador.taxiapp.premtest.Common;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDService extends FirebaseInstanceIdService {
	private final static String PREF_TOKEN = "pref_token";
	private final static String SETTINGS_FIREBASE = "settings_firebase";
	private static final String TOKEN_PREFIX = "FIREBASE:";
	
	@Override
	public void onTokenRefresh() {
		// Any failure is only logged, so a refresh error leaves the previously cached token in
		// place.
		try {
			String token = FirebaseInstanceId.getInstance().getToken();
			Common.logMessage("Firebase token: "+token);
			
			//save this in preferences
			SharedPreferences prefs = getSharedPreferences(SETTINGS_FIREBASE, Context.MODE_PRIVATE);
			android.content.SharedPreferences.Editor pe = prefs.edit();
			pe.putString(PREF_TOKEN, token);
			pe.apply();
			
		} catch (Exception e) {
			Common.logError(e, "MyInstanceIDService.onTokenRefresh");
		}
	}

	/**
	 * Returns an empty string when no token exists or on any exception; for example, a cached abc
	 * yields FIREBASE:abc.
	 */
	public static String getFirebaseToken(Context appContext) {
		String token = "";
		
		try {
			SharedPreferences prefs = appContext.getSharedPreferences(SETTINGS_FIREBASE, Context.MODE_PRIVATE);
			token = prefs.getString(PREF_TOKEN, "");
			if (token.length() == 0) {
				token = FirebaseInstanceId.getInstance().getToken();
				if (token == null)
					token = "";
				if (token.length() > 0) {
					android.content.SharedPreferences.Editor pe = prefs.edit();
					pe.putString(PREF_TOKEN, token);
					pe.apply();
				}
			}
			if (token.length() > 0)
				token = TOKEN_PREFIX+token;
		} catch (Exception e) {
			Common.logError(e, "MyInstanceIDService.getFirebaseToken");
		}
		
		return token;
	}
}
