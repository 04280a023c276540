/*
 * Finishes at once without showing anything, after either deleting the stored profile backup or
 * reading it, as the EXTRA_DELETE_BACKUP flag selects. The outcome goes back to the caller through
 * setResult.
 */
package com.norrador.taxiapp.premium.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrador.taxiapp.premium.util.ProfileBackup;
import com.norrador.taxiapp.premtest.Common;

public class GetBackupActivity extends Activity {
	protected static final String ACTION_GET_BACKUP = "com.norrador.taxiapp.get.backup";
	protected static final String EXTRA_BACKUP_DATA = "com.norrador.taxiapp.backup.data";
	protected static final String EXTRA_DELETE_BACKUP = "com.norrador.taxiapp.delete.backup";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent data = null;

		try {
			boolean bDeleteBackup = getIntent().getBooleanExtra(EXTRA_DELETE_BACKUP, false);
			if (bDeleteBackup) {
				ProfileBackup.deleteBackup(getApplicationContext());
				data = new Intent();
			} else {
				ProfileBackup backup = ProfileBackup.getBackup(getApplicationContext());
				if (backup.hasBackupData()) {
					data = new Intent();
					data.putExtra(EXTRA_BACKUP_DATA, backup.getBackupData());
				}
			}
		} catch (Exception e) {
			Common.logError(e, "GetBackupActivity");
		}

		// RESULT_CANCELED means no backup data or a failure. A delete returns RESULT_OK with an
		// empty intent.
		if (data == null)
			setResult(Activity.RESULT_CANCELED);
		else
			setResult(Activity.RESULT_OK, data);
		
		finish();
	}
}
