/*
 * Receives profile backup data as a string extra and lets the user import it into this app or
 * ignore it. Either path ends in deleteBackup, which starts the activity for the
 * "com.norrador.taxiapp.get.backup" action with a delete flag. When that activity returns,
 * onActivityResult opens MainActivity and finishes. Importing restores through ProfileBackup and
 * shows a confirmation dialog, and any action on that dialog leads to the delete request.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.ProfileBackup;
import com.norrador.taxiapp.premtest.Common;

public class ProfileImportActivity extends FragmentActivity implements View.OnClickListener, OnDialogActionListener {

	private static final int REQUEST_DELETE_BACKUP = 2;
	
	private static final int DLG_ID_IMPORT_DONE = 1;
	
	private ProfileBackup _backup;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_profile_import);
		
		// The backup data are passed in this intent.
		
		String data = getIntent().getStringExtra("com.norrador.taxiapp.backup.data");
		
		_backup = ProfileBackup.parseBackup(data);
		
		findViewById(R.id.btnImport).setOnClickListener(this);
		findViewById(R.id.btnIgnore).setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The result code is ignored, so a completed or cancelled delete both continue to the main
	    // screen.
	    if (requestCode == REQUEST_DELETE_BACKUP)
	        startMainActivity();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnImport:
				// Restores first; the confirmation dialog follows, and the backup is deleted only
				// after the user acts on it.
				_backup.doRestore(getApplicationContext());
				DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_IMPORT_DONE, false);
				dlg.setMessage(R.string.dlg_msg_profile_imported);
				dlg.setTitle(R.string.txt_import_profile);
				dlg.show(getFragmentManager(), "dlg_import_done");
				break;
			case R.id.btnIgnore:
				deleteBackup();
				break;
		}
	}
	
	@Override
	public void onDialogAction(int id, int action, int option) {
		switch (id) {
			case DLG_ID_IMPORT_DONE:
				// Any action on the confirmation dialog moves on to deleting the backup.
				deleteBackup();
				break;
		}
	}
	
	
	private void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	private void deleteBackup() {
	    try {
	        Intent intent = new Intent("com.norrador.taxiapp.get.backup");
	        intent.putExtra("com.norrador.taxiapp.delete.backup", true);
	        // If nothing handles the action, the exception is logged, no result arrives, and the
	        // user stays on this screen.
	        startActivityForResult(intent, REQUEST_DELETE_BACKUP);
	    }
	    catch(Exception e) {
	    	Common.logError(e, "ProfileImportActivity.deleteBackup");
	    }
	}
}
