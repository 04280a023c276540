/*
 * Base activity that, on creation, fills a shared device phone number from the telephony service
 * when phone-state permission is granted, gets a Firebase Analytics handle and loads the stored
 * user record into _user. Subclasses use the protected helpers to count cards and to reload or
 * save _user through DBAdapter, opening and closing it around each call. They also log analytics
 * events, which are skipped while _firebase is null, and show a single-button dialog. Database and
 * telephony failures are logged rather than thrown, so callers may see _user left at its prior
 * value.
 */
package com.norrador.taxiapp.premium.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premtest.Common;
import com.google.firebase.analytics.FirebaseAnalytics;

public class NewBaseActivity extends FragmentActivity
{
	private static final int DLG_ID_OK = 100;
	
	protected DBUserData _user;

  /**
   * Stays null if the try block in onCreate throws before this is assigned, which is why the fb_
   * helpers check it first.
   */
  protected FirebaseAnalytics _firebase = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try {
      if (hasReadPhoneStatePermission()) {
        setDevicePhoneNbr();
      }
      _firebase = FirebaseAnalytics.getInstance(this);
		} catch (Exception e) {
			Common.logError(e, getLocalClassName() + ".onCreate");
		}
		// Runs outside the try so the user record still loads when the permission or analytics
		// step failed.
		getUserInfo();
	}

	protected void fb_logButtonEvent(String buttonId) {
	    if (_firebase != null) {
          Common.logFirebaseSelectEvent(_firebase, buttonId, "button");
        }
    }

    protected void fb_setScreenName(String screenName) {
        if (_firebase != null) {
            _firebase.setCurrentScreen(this, screenName, null);
        }
    }
	
	protected int getCardCount()
	{
		// Stays 0 when the database call throws, so a failure looks the same as having no stored
		// cards.
		int count = 0;
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			count = db.getCardCount();
			db.close();
		} catch (Exception e) {
			Common.logError(e, getLocalClassName() + ".getCardCount");
		}
		return count;
	}
	
	protected void getUserInfo()
	{
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			_user = db.getUserInfo();
			db.close();
		} catch (Exception e) {
			Common.logError(e, getLocalClassName() + ".getUserInfo");
		}
	}
	
	protected boolean hasReadPhoneStatePermission() {
		return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);   			
    	}
	
	protected void saveUserInfo()
	{
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			db.updateUserInfo(_user);
			db.close();
		} catch (Exception e) {
			Common.logError(e, getLocalClassName() + ".saveUserInfo");
		}
	}
	
	protected void setDevicePhoneNbr()
	{
		try {
			// Skips the lookup once the shared number is non-empty. A null line number makes trim
			// throw, which is caught and logged, leaving the shared value unchanged.
			if (Common.DEVICE_PHONE_NBR.length() == 0) {
				TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    	String phoneNbr = telMgr.getLine1Number().trim();
		    	Common.DEVICE_PHONE_NBR = stripLeadingOne(phoneNbr);
			}
		} catch (Exception e) {
			Common.logError(e, getLocalClassName() + ".setDevicePhoneNbr");
		}
	}

	protected void showOkDlg(int title, int message)
	{
		// Both overloads reuse the same dialog id and the "dlg_ok" fragment tag.
		DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_OK, false);
		dlg.setMessage(message);
		dlg.setTitle(title);
		dlg.show(getFragmentManager(), "dlg_ok");
	}

	protected void showOkDlg(String title, String message)
	{
		DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_OK, false);
		dlg.setMessage(message);
		dlg.setTitle(title);
		dlg.show(getFragmentManager(), "dlg_ok");
	}
	
	/**
	 * Removes, in this order, one leading "+", then one "1", then one "-", trimming after each.
	 * For example "+1-2345" becomes "1-2345", then "-2345", then "2345". Because of the fixed
	 * order, "-1abc" loses only its dash.
	 */
	private String stripLeadingOne(String phoneNbr)
	{
		try {
			if (phoneNbr.startsWith("+")) {
				phoneNbr = phoneNbr.substring(1).trim();
			}
			if (phoneNbr.startsWith("1")) {
				phoneNbr = phoneNbr.substring(1).trim();
			}
			if (phoneNbr.startsWith("-")) {
				phoneNbr = phoneNbr.substring(1).trim();
			}
		} catch (Exception e) {
			Common.logError(e, "SignUpActivity.stripLeadingOne");
		}
		return phoneNbr;
	}
}
