/*
 * Checks that Google Play services is usable before push features run.
 */
package com.norrador.taxiapp.premium.gcm;

import android.app.Activity;

import com.norrador.taxiapp.premtest.Common;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GcmHelper {
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Returns true only on SUCCESS. A user-resolvable problem shows the system dialog, whose
	 * result comes back under request code 9000; any other problem is only logged.
	 */
	public static boolean checkPlayServices(Activity activity) {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int resultCode = api.isGooglePlayServicesAvailable(activity);
		
		if (resultCode != ConnectionResult.SUCCESS) {
			if (api.isUserResolvableError(resultCode)) {
				api.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Common.logMessage("Google Play Services - This device is not supported.");
			}
			return false;
		}
		
		return true;
	}
}
