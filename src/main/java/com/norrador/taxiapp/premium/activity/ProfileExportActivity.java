/*
 * Lets the user export the profile through ProfileBackup once, and open or install the companion
 * package named by PACKAGE_RIDEYELLOW. onCreate loads the backup and hides the export button if
 * backup data already exists. onResume sets _bRideYellowInstalled, and onClick reads that flag to
 * choose between launching the package and opening its Google Play listing.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.util.ProfileBackup;
import com.norrador.taxiapp.premtest.Common;

public class ProfileExportActivity extends FragmentActivity implements View.OnClickListener {

	private static final String PACKAGE_RIDEYELLOW = "com.norrador.taxiapp.rideyellow";
	
	private ProfileBackup _backup;
	
	private Button _btnExport;
	private Button _btnDownload;
	
	private boolean _bRideYellowInstalled;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_profile_export);
		
		_backup = ProfileBackup.getBackup(getApplicationContext());
		
		_btnExport = (Button)findViewById(R.id.btnExport);
		
		// Export is offered only while no backup exists; otherwise no click listener is attached.
		if (_backup.hasBackupData())
			hideExportBtn();
		else
			_btnExport.setOnClickListener(this);
		
		_btnDownload = (Button)findViewById(R.id.btnDownload);
		_btnDownload.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This is checked on every resume, so after installing from the store the button switches
		// to launch.
		_bRideYellowInstalled = isRideYellowInstalled();
		
		if (_bRideYellowInstalled)
			_btnDownload.setText(R.string.btn_launch_rideyellow);
		else
			_btnDownload.setText(R.string.btn_download_rideyellow);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnExport:
				_backup.doBackup(getApplicationContext());
				hideExportBtn();
				break;
			case R.id.btnDownload:
				if (_bRideYellowInstalled)
					launchRideYellow();
				else
					launchPlayStore();
				break;
		}
	}
	
	private void hideExportBtn() {
		// INVISIBLE keeps the button's layout space while the "exported" text appears in its
		// place.
		_btnExport.setVisibility(View.INVISIBLE);
		findViewById(R.id.txtExported).setVisibility(View.VISIBLE);
	}

	private boolean isRideYellowInstalled() {
		boolean bInstalled;
		
		try {
			// Throws NameNotFoundException when the package is not installed, which gives false.
			getPackageManager().getApplicationInfo(PACKAGE_RIDEYELLOW, 0);
			bInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			bInstalled = false;
		}
		
		return bInstalled;
	}
	
	private void launchPlayStore() {
		try {
			// Tries the store app's market: link first; if no activity handles it, the web listing
			// is opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_RIDEYELLOW)));
		}
		catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_RIDEYELLOW)));
		}
	}
	
	private void launchRideYellow() {
	    try {
	        // A failure to resolve or start the launch intent is logged instead of crashing the
	        // screen.
	        Intent intent = getPackageManager().getLaunchIntentForPackage(PACKAGE_RIDEYELLOW);
	        startActivity(intent);
	    }
	    catch(Exception e) {
	    	Common.logError(e, "ProfileExportActivity.launchRideYellow");
	    }
	}
	
}
