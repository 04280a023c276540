/*
 * Shows the user's first name, last name and email from _user for editing and saves them, while a
 * changed phone number is stored only after a code sent through WSHelper is typed back correctly.
 * On each start the READ_PHONE_STATE permission is checked, and once granted setPhoneNbr fills the
 * disabled phone field with the device number. Saving runs doSave, then verifyInput, then
 * hasPhoneNbrChanged; a change starts WebServiceTask, whose progress dialog leads to DlgEnterCode,
 * and onInputDialogDone checks the code before calling saveProfileInfo. _phoneDigits links these
 * steps, so hasPhoneNbrChanged must run before the send and the check.
 */
package com.norrador.taxiapp.premium.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CustomEditText;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgEnterCode;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.dialog.OnInputDialogDoneListener;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

/**
 * The activity receives its own clicks, keyboard actions, dialog results and entered codes,
 * telling the dialogs apart by their DLG_ID values.
 */
public class ProfileActivity extends NewBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnDialogActionListener, OnInputDialogDoneListener {
	
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PHONE_NBR_PERMISSION = 100;
	
	/**
	 * IDs handed to the dialogs and switched on in onDialogAction, so every ID must be distinct.
	 */
	private static final int DLG_ID_PROGRESS_SEND = 1;
	private static final int DLG_ID_PROGRESS_SAVED = 2;
	private static final int DLG_ID_ENTER_CODE = 3;

	/**
	 * On OK, the first permission dialog asks for permission again; the second opens the app's
	 * system settings page.
	 */
	private static final int DLG_ID_DELINED_PERMISSION = 4;
	private static final int DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION = 5;
	
	// fields
	private CustomEditText _txtFirstName;
	private CustomEditText _txtLastName;
	private CustomEditText _txtEmail;
	private CustomEditText _txtPhone;
	
	private View _parent;
	
	private DlgEnterCode _dlgEnterCode;
	/**
	 * The phone number as Common.getDigits returns it. Only hasPhoneNbrChanged sets it, and only
	 * when the number differs. It is the key used both to send the code and to fetch it for
	 * checking.
	 */
	protected String _phoneDigits;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any exception during setup is logged and swallowed, which can leave the screen only
		// partly wired.
		try {
			setContentView(R.layout.activity_profile);
			
			_parent = findViewById(R.id.layoutParent);

			// connect controls
			_txtFirstName = (CustomEditText)findViewById(R.id.txtFirstName);
			_txtLastName = (CustomEditText)findViewById(R.id.txtLastName);
			_txtEmail = (CustomEditText)findViewById(R.id.txtEmail);
			_txtPhone = (CustomEditText)findViewById(R.id.txtPhone);
			
			// listen for key press events
			_txtFirstName.setOnEditorActionListener(this);
			_txtLastName.setOnEditorActionListener(this);
			_txtEmail.setOnEditorActionListener(this);
			_txtPhone.setOnEditorActionListener(this);
			
			// format phone number text box as user enters phone number
			_txtPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	
			// populate fields below
			_txtFirstName.setText(_user.getUserFirstName());
			_txtLastName.setText(_user.getUserLastName());
			_txtEmail.setText(_user.getUserEmail());
			_txtPhone.setText(_user.getUserPhone());
			
			// setup button handlers
			findViewById(R.id.btnClose).setOnClickListener(this);
			findViewById(R.id.btnSave).setOnClickListener(this);
			
			// Once getCardCount() is above zero, the name fields are locked.
			if (getCardCount() > 0) {
				_txtFirstName.setEnabled(false);
				_txtLastName.setEnabled(false);
			}
			
			// The user never types the phone number; only setPhoneNbr fills it.
			_txtPhone.setEnabled(false);
		}
		catch (Exception e) {
			Common.logError(e, "ProfileActivity.onCreate");
		}
	}

	@Override
    public void onStart() {
        super.onStart();
        
        try {
	        // This runs on every onStart, so returning from the settings page checks the
	        // permission again.
	        if (hasReadPhoneStatePermission())
	        	setPhoneNbr();
	        else
	        	requestPhoneNbrPermission();
        }
        catch (Exception e) {
        	Common.logError(e, "ProfileActivity.onStart");
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	if (requestCode == REQUEST_PHONE_NBR_PERMISSION) {
            // An empty grantResults array is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            	setPhoneNbr();
            else {
            	DlgOKCancel dlg;
            	
            	// To determine if the "Never ask again" option has been checked, we use this call:
                // ActivityCompat.shouldShowRequestPermissionRationale
            	// It will return true if user has denied permission but NOT checked "Never ask again".

            	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            		dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_PERMISSION, true);
            	}
            	else {
            		dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION, true);
            		dlg.setPositiveBtnText("Change Permission");
            	}
            	
            	dlg.setTitle("App Permission");
            	dlg.setMessage("Phone permission is needed to verify this device's phone number. Without this verification, you will be unable to register your credit card, pay through this app, and use promo codes for discounts.");
            	dlg.show(getFragmentManager(), "dlg_permission");
            }
        }
    }

    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClose:
			finish();
			break;
		case R.id.btnSave:
			doSave();
			break;
		default:
			// do nothing
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	// Returning true consumes the action, so the system's own focus move is skipped; false
    	// lets the system handle it.
    	boolean bHandled = true;
    	
    	if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
    		switch (v.getId()) {
	    		case R.id.txtFirstName:
					_txtLastName.requestFocus();
					break;
				case R.id.txtLastName:
					_txtEmail.requestFocus();
					break;
				case R.id.txtEmail:
					// The phone field is disabled in onCreate, so this branch normally hides the
					// keyboard.
					if (_txtPhone.isEnabled())
						_txtPhone.requestFocus();
					else
						hideKeyboard();
					break;
				case R.id.txtPhone:
					hideKeyboard();
					break;
				default:
					bHandled = false;
					// do nothing
    		}
    	}
    	else {
    		bHandled = false;
    	}
    	
		return bHandled;
	}
	
	@Override
	public void onDialogAction(int id, int action, int option) {
		switch(id) {
		case DLG_ID_PROGRESS_SEND:
			if (action == ACTION_OK) {
				// Kept in a field so that onInputDialogDone can dismiss it once the right code is
				// entered.
				_dlgEnterCode = DlgEnterCode.getInstance(DLG_ID_ENTER_CODE);
				_dlgEnterCode.show(getFragmentManager(), "dlg_enter_code");
			}
			break;
		// Any action reported by the "Saved" dialog closes the screen.
		case DLG_ID_PROGRESS_SAVED:
			finish();
			break;
		case DLG_ID_DELINED_PERMISSION:
			if (action == ACTION_OK)
				requestPhoneNbrPermission();
			break;
		case DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION:
			if (action == ACTION_OK) {
				// Opens this package's app details page in system settings, where the user can
				// grant the permission by hand.
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onInputDialogDone(int id, String txt) {
		if (id == DLG_ID_ENTER_CODE) {
			// The expected code is fetched for the same _phoneDigits the code was sent to. On a
			// mismatch the enter-code dialog stays open and an error dialog is shown.
			String code = WSHelper.getInstance().getVerifyCode(_phoneDigits);
			if (txt.equals(code)) {
				_dlgEnterCode.dismiss();
				
				// Stores the trimmed text as shown in the field, not just its digits.
				_user.setUserPhone(_txtPhone.getText().toString().trim());
				_user.setPhoneVerified(true);
				
				// Device-verified only when the entered digits match the device number; an unknown
				// (empty) device number gives false.
				if (isEnteredPhoneNbrDeviceNbr())
					_user.setDevicePhoneVerified(true);
				else
					_user.setDevicePhoneVerified(false);

				saveProfileInfo();
			}
			else
				showOkDlg(R.string.dlg_title_incorrect_code, R.string.dlg_msg_incorrect_code);
		}
	}
	
	
	private void doSave() {
		hideKeyboard();
		
		// On invalid input nothing is saved; verifyInput has already marked the fields or shown a
		// dialog.
		if (verifyInput()) {
			
			// A changed number first needs the code round trip, and saving then happens from
			// onInputDialogDone; otherwise the profile is saved at once.
			if (hasPhoneNbrChanged()) {
				WebServiceTask wsTask = new WebServiceTask();
				wsTask.execute((Void)null);
			}
			else
				saveProfileInfo();
		}
	}
	
	/**
	 * Compares the Common.getDigits forms of the field and of the stored number, so only a
	 * difference in those forms counts as a change.
	 */
	private boolean hasPhoneNbrChanged() {
		boolean bChanged = false;
		String currentNbr = Common.getDigits(_txtPhone.getText().toString());
		String userNbr = Common.getDigits(_user.getUserPhone());
		
		if (!currentNbr.equals(userNbr)) {
			// A side effect that callers depend on. When the numbers match, _phoneDigits keeps its
			// earlier value.
			_phoneDigits = currentNbr;
			bChanged = true;
		}
		
		return bChanged;
	}

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The root layout's window token is used, so this works whichever field has focus.
			imm.hideSoftInputFromWindow(_parent.getWindowToken(), 0);
		}
		catch (Exception e) {
			Common.logError(e, "ProfileActivity.hideKeyboard");
		}
	}
	
	private boolean isEnteredPhoneNbrDeviceNbr() {
		boolean bMatch = false;
		
		// An empty device number never matches.
		if (Common.DEVICE_PHONE_NBR.length() > 0) {
			String currentNbr = Common.getDigits(_txtPhone.getText().toString());
			String deviceNbr = Common.getDigits(Common.DEVICE_PHONE_NBR);

			if (deviceNbr.equals(currentNbr))
				bMatch = true;
		}
		
		return bMatch;
	}

	private void requestPhoneNbrPermission() {
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_NBR_PERMISSION);
	}

	/**
	 * The phone number is not written here; only onInputDialogDone sets it, so a save with no code
	 * check keeps the stored number. saveUserInfo persists _user, and the "Saved" dialog's action
	 * then finishes the activity.
	 */
	private void saveProfileInfo() {
		_user.setUserFirstName(_txtFirstName.getText().toString().trim());
		_user.setUserLastName(_txtLastName.getText().toString().trim());
		_user.setUserEmail(_txtEmail.getText().toString().trim());
		
		saveUserInfo();
		
		DlgCustomProgress dlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SAVED, true);
		dlg.setMessage("Saved");
		dlg.setCancelable(false);
		dlg.show(getFragmentManager(), "dlg_progress_saved");
		// Hides itself after 2000 ms.
		dlg.autoHideAfterTimeout(2000);
	}
	
	private void setPhoneNbr() {
		try {
			// Fills Common.DEVICE_PHONE_NBR. If it is left empty, the field keeps the number
			// loaded in onCreate.
			setDevicePhoneNbr();
			
			if (Common.DEVICE_PHONE_NBR.length() > 0) {
				_txtPhone.setText(Common.DEVICE_PHONE_NBR);
	
				// The warning shows when the device number differs from the stored one or the
				// stored one is unverified. As a side effect, hasPhoneNbrChanged also sets
				// _phoneDigits here.
				if (hasPhoneNbrChanged() || !_user.isPhoneVerified()) {
					findViewById(R.id.lblPhoneNotVerified).setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e) {
			Common.logError(e, "ProfileActivity.setPhoneNbr");
		}
	}

	/**
	 * Every field is checked, without stopping at the first failure, so each empty field gets a
	 * red hint. Blank text is cleared so that the hint appears.
	 */
	private boolean verifyInput() {
		boolean bValid = true;
		
		String temp = _txtFirstName.getText().toString().trim();
		if (temp.length() == 0) {
			_txtFirstName.setText("");
			_txtFirstName.setHintTextColor(Color.RED);
			bValid = false;
		}
		
		if (_txtLastName.getText().toString().trim().length() == 0) {
			_txtLastName.setText("");
			_txtLastName.setHintTextColor(Color.RED);
			bValid = false;
		}
		
		if (_txtEmail.getText().toString().trim().length() == 0) {
			_txtEmail.setText("");
			_txtEmail.setHintTextColor(Color.RED);
			bValid = false;
		}
		
		temp = _txtPhone.getText().toString().trim();
		if (temp.length() == 0) {
			_txtPhone.setText("");
			_txtPhone.setHintTextColor(Color.RED);
			bValid = false;
		}
		else {
			int len = Common.getDigits(temp).length();
			// The digit count must be exactly 10; for example, 7 or 11 digits shows the ten-digit
			// error dialog.
			if ((len > 0) && (len != 10)) {
				showOkDlg(R.string.dlg_title_invalid_mobile, R.string.dlg_msg_phone_not_ten_digits);
				bValid = false;
			}
		}
		
		return bValid;
	}
	

	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground calls sendVerifyCode
	 * off it, and onPostExecute turns the response into either a sent state or an error dialog.
	 */
	private class WebServiceTask extends AsyncTask<Void, Void, WebResponse> {
		private DlgCustomProgress _dlgProgress;

		@Override
		protected void onPreExecute() {
			_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SEND, false);
			_dlgProgress.setMessage("Sending code to verify phone number...");
			_dlgProgress.setCancelable(false);
			_dlgProgress.show(getFragmentManager(), "dlg_progress");
		}
		
		@Override
		protected WebResponse doInBackground(Void... params) {
			// Stays null if the call throws, which onPostExecute reports as a failed send.
			WebResponse resp = null;
			
			try {
				WSHelper ws = WSHelper.getInstance();
				resp = ws.sendVerifyCode(_phoneDigits);
			}
			catch (Exception e) {
				Common.logError(e, "VerifyMobileNbrActivity.WebServiceTask.doInBackground");
			}
			
			return resp;
		}
		
		@Override
		protected void onPostExecute(WebResponse wr) {
			try {
				String errMsg = "";
				boolean bError = true;
				
				// A null response asks the user to resend. A 200 with success shows a checkmark
				// and hides after 1500 ms. A 200 without success, a timeout and any other status
				// each get their own message.
				if (wr != null) {
					if (wr.getRespStatus() == 200) {
						WSGenericRespData data = WSGenericRespData.parseData(wr.getRespData());
						if (data.isSuccess()) {
							bError = false;
							_dlgProgress.updateMessage("Code Sent");
							_dlgProgress.showCheckmark();
							_dlgProgress.autoHideAfterTimeout(1500);
						}
						else {
							errMsg = "Failed to send code. Please try again later.";
						}
					}
					else if (wr.isTimedOut()) {
						errMsg = "Request timed out. Please try sending code again later.";
					}
					else {
						errMsg = "An error occured on web server. Please try sending code again later.";
					}
				}
				else {
					errMsg = "Failed to send code.  Please try to resend it.";
				}
				
				// On error the progress dialog is dismissed and an OK dialog shows the message, so
				// the enter-code dialog is not opened.
				if (bError) {
					_dlgProgress.dismiss();
					showOkDlg("Send Code", errMsg);
				}
			}
			catch (Exception e) {
				Common.logError(e, "VerifyMobileNbrActivity.WebServiceTask.onPostExecute");
			}
		}
	}

}
