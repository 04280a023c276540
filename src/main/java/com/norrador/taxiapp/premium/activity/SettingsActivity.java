/*
 * Builds the settings screen as a vertical list of rows and lets the user edit profile fields,
 * confirm the device's phone number, and open service areas, terms, the privacy policy or the
 * store page. Rows are inflated in populateViews, and a touch on a tagged row is sent to doClick,
 * which starts an editor activity or a WebServiceTask. Phone confirmation runs in order: onStart
 * gets the phone permission and fills in the number, the Verify button starts a send-code task,
 * and the progress dialog's OK opens the code entry dialog. onInputDialogDone then checks the
 * typed code and saves the user. The task and both dialogs report back through the listener
 * interfaces this class implements, and they share _phoneDigits and _user.
 */
package com.norrador.taxiapp.premium.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.EnterInfoActivity.EnterInfoType;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgEnterCode;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.dialog.OnInputDialogDoneListener;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class SettingsActivity extends NewBaseActivity implements OnTouchListener, View.OnClickListener, OnDialogActionListener, OnInputDialogDoneListener {
	
	/**
	 * Dialog ids let onDialogAction and onInputDialogDone tell which dialog called back, request
	 * codes match activity and permission results to their requests, and TAG values are stored on
	 * row views so doClick can choose the action.
	 */
	private static final int DLG_ID_PROGRESS = 1;
	private static final int DLG_ID_PROGRESS_VERIFY = 2;
	private static final int DLG_ID_DELINED_PERMISSION = 3;
	private static final int DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION = 4;
	private static final int DLG_ID_ENTER_CODE = 5;
	private static final int REQUEST_PHONE_NBR_PERMISSION = 100;
	private static final int REQUEST_ENTER_NAME = 101;
	private static final int REQUEST_ENTER_EMAIL = 102;
	private static final int REQUEST_ENTER_PHONE = 103;
	private static final int TAG_NAME = 1;
	private static final int TAG_PHONE = 2;
	private static final int TAG_EMAIL = 3;
	private static final int TAG_SERVICE_AREAS = 4;
	private static final int TAG_TOS = 5;
	private static final int TAG_PRIVACY_POLICY = 6;
	private static final int TAG_RATE_US = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_settings);
			// get color for selected line items
			_colorSelected = Common.colorDarker(Color.WHITE, 0.15);
			
			findViewById(R.id.btnClose).setOnClickListener(this);
			
			populateViews();
		} catch (Exception ex) {
			Common.logError(ex, "SettingsActivity.onCreate");
		}
	}					

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed editor changes nothing; on success the user data is reloaded and
		// only the row matching the request is refreshed.
		if (resultCode != RESULT_OK) return;

		// Runs before the reads of _user below, so each row shows the value the base class loads
		// after the editor saved.
		getUserInfo();
		
		if (requestCode == REQUEST_ENTER_NAME) {
			if (_txtName != null) {
				_txtName.setText(_user.getUserName());
			}
		} else if (requestCode == REQUEST_ENTER_EMAIL) {
			if (_txtEmail != null) {
				_txtEmail.setText(_user.getUserEmail());
			}
		} else if (requestCode == REQUEST_ENTER_PHONE) {
			if (_txtPhone != null) {
				_txtPhone.setText(_user.getUserPhone());
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		fb_setScreenName("Settings");
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		try{
			// Runs on every start, so a permission granted later in system settings is picked up
			// when the user returns; the answer to the request arrives in
			// onRequestPermissionsResult.
			if(hasReadPhoneStatePermission()){
				setPhoneNbr();
			}else{
				requestPhoneNbrPermission();
			}
		}catch(Exception ex){
			Common.logError(ex, "ProfileActivity.onStart");
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grantResults array, which Android can pass when the request is interrupted,
		// counts as a denial.
		if (requestCode == REQUEST_PHONE_NBR_PERMISSION && grantResults != null) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){	
				setPhoneNbr();				
			}else{
				DlgOKCancel dlg;
				// Android returns false here once the user has chosen not to be asked again, so
				// asking again would do nothing; that case gets a dialog that opens the app's
				// system settings page.
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
					dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_PERMISSION, true);
				}else{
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
				
			case R.id.btnVerify:
				// Saves the digits being confirmed, because doInBackground sends a code to this
				// number and onInputDialogDone checks the typed code against it.
				_phoneDigits = Common.getDigits(_txtPhone.getText().toString());
				_wsTask = new WebServiceTask(WebServiceTask.TASK_VERIFY_NBR);
				_wsTask.execute((Void)null);
				break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for down, up and cancel keeps the later events of the gesture coming to
		// this listener; any other action is left unhandled.
		boolean bHandled = true;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	// highlight item
        	v.setBackgroundColor(_colorSelected);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        	// remove highlight
        	v.setBackgroundColor(Color.WHITE);
        	
        	// do click code if finger is within view at xy
        	if (Common.pointWithinView(v, event.getX(), event.getY())) {
        		doClick(v);
        	}

        	// Called on every up event, inside the view or not, so the row still reports a click
        	// to the framework.
        	v.performClick();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// remove highlight
        	v.setBackgroundColor(Color.WHITE);
		} else {
			bHandled = false;
		}
		
		return bHandled;
	}
	
	@Override
	public void onDialogAction(int dlgId, int action, int option) {
		switch (dlgId) {
			case DLG_ID_PROGRESS:
				// Only the non-verify progress dialog can be cancelled, since the verify one is
				// set non-cancelable in onPreExecute.
				if (action == ACTION_BACK || action == ACTION_CANCEL) {
					_wsTask.cancel(true);
				}
				break;
			
			case DLG_ID_PROGRESS_VERIFY:
				// The code entry dialog appears only after the send-code progress dialog reports
				// OK.
				if (action == ACTION_OK) {
					_dlgEnterCode = DlgEnterCode.getInstance(DLG_ID_ENTER_CODE);
					_dlgEnterCode.show(getFragmentManager(), "dlg_enter_code");
				}
				break;
				
			case DLG_ID_DELINED_PERMISSION:
				if(action == ACTION_OK){
					requestPhoneNbrPermission();
				}
				break;
				
			case DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION:		
				if(action == ACTION_OK){
					// Opens this app's page in system settings, the only place left to grant a
					// permission the user has blocked from being asked again.
					Intent i = new Intent();
					i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					i.setData(uri);
					startActivity(i);
				}
				break;
		}
	}
	
	@Override
	public void onInputDialogDone(int dlgId, String inputText) {
		if (dlgId == DLG_ID_ENTER_CODE) {
			// The expected code comes from WSHelper for the digits saved when Verify was pressed,
			// so editing the phone text after that does not change which code is checked.
			String code = WSHelper.getInstance().getVerifyCode(_phoneDigits);
			if (inputText.equals(code)) {
				_dlgEnterCode.dismiss();
				// The saved number is the shown text trimmed, not the digit-only form used for
				// sending and checking.
				_user.setUserPhone(_txtPhone.getText().toString().trim());
				_user.setPhoneVerified(true);
				// Device confirmation is set true only if the confirmed number matches the number
				// read from the device, and false otherwise.
				if(isEnteredPhoneNbrDeviceNbr()){
					_user.setDevicePhoneVerified(true);
				}else{
					_user.setDevicePhoneVerified(false);
				}
				saveUserInfo();
				_btnVerify.setVisibility(View.GONE);
			} else {
				// show wrong code message
				showOkDlg(R.string.dlg_title_incorrect_code, R.string.dlg_msg_incorrect_code);
			}
		}
	}
	
	protected void showServiceAreas(ArrayList<String> listCities) {
		// show list of serviced cities/areas
		Intent intent = new Intent(this, ListActivity.class);
		// ListActivity reads the city list from this extra key.
		intent.putExtra("com.norrador.taxiapp.list", listCities);
		startActivity(intent);
	}
	
	private void doClick(View v) {
		try {
			// The tag set on each row in populateViews picks the action, and a row with no tag
			// makes the switch throw, which the catch below logs.
			Integer tag = (Integer)v.getTag();
			
			switch (tag) {
				case TAG_NAME:
					fb_logButtonEvent("Settings.Edit_Name");
					Intent intEditName = new Intent(this, EnterInfoActivity.class);
					// The editor is told which field to edit by the enum ordinal, and the request
					// code tells onActivityResult which row to refresh.
					intEditName.putExtra("com.norrador.taxiapp.infotype", EnterInfoType.USER_NAME.ordinal());
					startActivityForResult(intEditName, REQUEST_ENTER_NAME);
					break;
					
				case TAG_EMAIL:
					fb_logButtonEvent("Settings.Edit_Email");
					Intent intEmail = new Intent(this, EnterInfoActivity.class);
					intEmail.putExtra("com.norrador.taxiapp.infotype", EnterInfoType.USER_EMAIL.ordinal());
					startActivityForResult(intEmail, REQUEST_ENTER_EMAIL);
					break;	
					
				case TAG_PHONE:
					fb_logButtonEvent("Settings.Edit_Phone");
					Intent intPhone = new Intent(this, EnterInfoActivity.class);
					intPhone.putExtra("com.norrador.taxiapp.infotype", EnterInfoType.USER_PHONE.ordinal());
					startActivityForResult(intPhone, REQUEST_ENTER_PHONE);
					break;							
				
				case TAG_SERVICE_AREAS:
					fb_logButtonEvent("Settings.Service_Areas");
					String[] cities = Common.getHardCodedCities();
					// A built-in city list, when present, is shown at once with no network call;
					// otherwise the list is fetched and shown from onPostExecute.
					if (cities == null) {
						// get serviced cities/areas from server
						_wsTask = new WebServiceTask(WebServiceTask.TASK_SERVICED_CITIES);
						_wsTask.execute((Void)null);
					} else {
						// use hardcoded cities
						ArrayList<String> listCities = new ArrayList<String>();
						listCities.addAll(Arrays.asList(cities));
						showServiceAreas(listCities);
					}
					break;
					
				case TAG_TOS:
					fb_logButtonEvent("Settings.ToS");
					Intent intTos = new Intent(this, HtmlViewerActivity.class);
					intTos.putExtra("com.norrador.taxiapp.title", "Terms of Service");
					startActivity(intTos);
					break;
					
				case TAG_PRIVACY_POLICY:
					fb_logButtonEvent("Settings.Privacy_Policy");
					Intent intPolicy = new Intent(Intent.ACTION_VIEW, Uri.parse("http://taxiservice.example/privacy-policy/"));
				    startActivity(intPolicy);
					break;
					
				case TAG_RATE_US:
					fb_logButtonEvent("Settings.Rate_App");
					// Try to start the app using market:// scheme. If Google Play client is not installed on this phone 
					// then a dialog will ask user to choose web browser to open the Google Play URL.
					final String appPackageName = this.getPackageName();
					try {
						Intent intMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
						startActivity(intMarket);
					} catch (ActivityNotFoundException anfe) {
						// open the app page on the Google Play web site
						Intent intPlay = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
						startActivity(intPlay);
					}
					break;
			}
		} catch (Exception ex) {
			Common.logError(ex, "SettingsActivity.doClick");
		}
	}
	
	private boolean hasPhoneNbrChanged() {
		// Both sides go through Common.getDigits before comparing, so two texts giving the same
		// digit string count as unchanged.
		boolean bPhoneNbrWasChanged = false;
		
		// check for digit change
		String txtPhone = Common.getDigits(_txtPhone.getText().toString());
		String userPhone = Common.getDigits(_user.getUserPhone());
		if (txtPhone.equals(userPhone) == false) {
			bPhoneNbrWasChanged = true;
			// Side effect: on a change, the new digits become the number to verify; an unchanged
			// number leaves _phoneDigits as it was.
			_phoneDigits = txtPhone;
		}
		
		return bPhoneNbrWasChanged;
	}
	
	private boolean isEnteredPhoneNbrDeviceNbr(){
		boolean isEntredPhoneNbrDeviceNbr = false;
		
		// With no device number known, the result is false and no comparison is made.
		if(Common.DEVICE_PHONE_NBR.length() > 0){
			String txtPhone = Common.getDigits(_txtPhone.getText().toString());
			String deviceNbr = Common.getDigits(Common.DEVICE_PHONE_NBR);
			
			if(deviceNbr.equals(txtPhone)){
				isEntredPhoneNbrDeviceNbr = true;
			}
		}
		
		return isEntredPhoneNbrDeviceNbr;
	}
	
	@SuppressLint("CutPasteId")
	private void populateViews() {
		try {					
			LayoutInflater li = LayoutInflater.from(this);
			LinearLayout layoutSettings = (LinearLayout)findViewById(R.id.layoutSettings);
			// Clears the list first, so calling this again rebuilds the rows instead of adding
			// copies.
			layoutSettings.removeAllViews();
			View v;
			
			// add user's name
			v = li.inflate(R.layout.li_setting, layoutSettings, false);
			// The name and phone rows get no tag or touch listener here, so touching them does
			// nothing; email and the rows below the spacer are the ones that respond.
			_txtName = (TextView)v.findViewById(R.id.txtSetting);
			ImageView imageSettingLeft = (ImageView)v.findViewById(R.id.imgSettingLeft);
			_txtName.setText(_user.getUserName());
			imageSettingLeft.setImageDrawable(getResources().getDrawable(R.drawable.setting_profile));
			_txtName.setTextColor(getResources().getColor(R.color.light_gray_text));
			ImageView ivRight = (ImageView)v.findViewById(R.id.imgSettingRight);
			// INVISIBLE hides the arrow but keeps its space, while the phone row below uses GONE
			// so the Verify button can take that space.
			ivRight.setVisibility(View.INVISIBLE);
			layoutSettings.addView(v);
			
			// add user's phone
			v = li.inflate(R.layout.li_setting, layoutSettings, false);
			_txtPhone = (TextView)v.findViewById(R.id.txtSetting);
			ImageView imageSettingLeftPhone = (ImageView)v.findViewById(R.id.imgSettingLeft);
			_txtPhone.setText(_user.getUserPhone());
			imageSettingLeftPhone.setImageDrawable(getResources().getDrawable(R.drawable.setting_phone));
			ImageView ivRightPhone = (ImageView)v.findViewById(R.id.imgSettingRight);
			ivRightPhone.setVisibility(View.GONE);
			_txtPhone.setTextColor(getResources().getColor(R.color.light_gray_text));
			// The Verify button lives inside the phone row and is shown only by setPhoneNbr; after
			// a correct code it is hidden again.
			_btnVerify = (Button)v.findViewById(R.id.btnVerify);
			_btnVerify.setOnClickListener(this);
			layoutSettings.addView(v);
			
			// add user's email
			v = li.inflate(R.layout.li_setting, layoutSettings, false);
			_txtEmail = (TextView)v.findViewById(R.id.txtSetting);
			ImageView imageSettingLeftEmail = (ImageView)v.findViewById(R.id.imgSettingLeft);
			_txtEmail.setText(_user.getUserEmail());
			imageSettingLeftEmail.setImageDrawable(getResources().getDrawable(R.drawable.setting_email));
			v.setTag(TAG_EMAIL);
			v.setOnTouchListener(this);
			layoutSettings.addView(v);
			
			// add spacer
			v = li.inflate(R.layout.li_spacer, layoutSettings, false);
			layoutSettings.addView(v);

			// add service areas
			v = li.inflate(R.layout.li_setting, layoutSettings, false);
			TextView txtServiceAreas = (TextView)v.findViewById(R.id.txtSetting);
			ImageView imgServiceAreas = (ImageView)v.findViewById(R.id.imgSettingLeft);
			txtServiceAreas.setText(R.string.txt_service_area);
			imgServiceAreas.setImageDrawable(getResources().getDrawable(R.drawable.setting_world));
			v.setTag(TAG_SERVICE_AREAS);
			v.setOnTouchListener(this);
			layoutSettings.addView(v);
			
			// add terms of service
			v = li.inflate(R.layout.li_setting, layoutSettings, false);
			TextView txtTos = (TextView)v.findViewById(R.id.txtSetting);
			ImageView imgTos = (ImageView)v.findViewById(R.id.imgSettingLeft);
			txtTos.setText(R.string.txt_terms_of_service);
			imgTos.setImageDrawable(getResources().getDrawable(R.drawable.setting_doc));
			v.setTag(TAG_TOS);
			v.setOnTouchListener(this);
			layoutSettings.addView(v);
			
			// add privacy policy
			v = li.inflate(R.layout.li_setting, layoutSettings, false);
			TextView txtPrivacy = (TextView)v.findViewById(R.id.txtSetting);
			ImageView imgPrivacy = (ImageView)v.findViewById(R.id.imgSettingLeft);
			txtPrivacy.setText(R.string.txt_privacy_policy);
			imgPrivacy.setImageDrawable(getResources().getDrawable(R.drawable.setting_doc));
			v.setTag(TAG_PRIVACY_POLICY);
			v.setOnTouchListener(this);
			layoutSettings.addView(v);
			
			// add rate us option
			v = li.inflate(R.layout.li_setting, layoutSettings, false);
			TextView txtRateUs = (TextView)v.findViewById(R.id.txtSetting);
			ImageView imgRateUs = (ImageView)v.findViewById(R.id.imgSettingLeft);
			txtRateUs.setText(R.string.txt_rate_us);
			imgRateUs.setImageDrawable(getResources().getDrawable(R.drawable.setting_rating));
			TextView txtExtra = (TextView)v.findViewById(R.id.txtSettingExtra);
			// Shows the app version as "v" plus the version name on the rate row.
			txtExtra.setText(String.format("v%s", Common.getAppVersionName(this)));
			v.setTag(TAG_RATE_US);
			v.setOnTouchListener(this);
			layoutSettings.addView(v);
			
		} catch (Exception ex) {
			Common.logError(ex, "SettingsActivity.populateViews");
		}
	}

	private void requestPhoneNbrPermission() {
		// get permission to access phone's id
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_NBR_PERMISSION);
	}
	
	private void setPhoneNbr() {
		try {
			// Reads the device number into Common.DEVICE_PHONE_NBR, and an empty value leaves the
			// phone row as it was.
			setDevicePhoneNbr();
			
			if(Common.DEVICE_PHONE_NBR.length() > 0){
				// The text must be set before hasPhoneNbrChanged, which compares this text against
				// the saved user phone and, if they differ, stores the new digits for verifying.
				_txtPhone.setText(Common.DEVICE_PHONE_NBR);	
				// show verify if the number changed or hasn't been verified yet
				if (hasPhoneNbrChanged() || !_user.isPhoneVerified()) {
					// show verify button
					_btnVerify.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			Common.logError(ex, "SettingsActivity.setPhoneNbr");
		}
	}
	
	//===============================================================================
	// private variables
	//===============================================================================
	private TextView _txtName;
	/**
	 * The phone row's text is read to get the digits to send, the digits compared with the device
	 * number and the number saved after confirmation.
	 */
	private TextView _txtPhone;
	private Button _btnVerify;
	private TextView _txtEmail;
	/**
	 * Holds the latest task so the progress dialog's cancel can stop it, and each new request
	 * replaces it.
	 */
	private WebServiceTask _wsTask;
	/**
	 * Kept so onInputDialogDone can dismiss the code dialog after a correct code.
	 */
	private DlgEnterCode _dlgEnterCode;
	private int _colorSelected;
	/**
	 * Digit-only number being verified; set on Verify click or by hasPhoneNbrChanged, and read by
	 * both the send and the code check.
	 */
	protected String _phoneDigits;
	
	//===============================================================================
	// WebServiceTask class
	//===============================================================================
	private class WebServiceTask extends AsyncTask<Void, Void, WebResponse> {
		
		public static final int TASK_SERVICED_CITIES = 1;
		public static final int TASK_VERIFY_NBR = 2;
		
		/**
		 * Which request this task runs, one of the TASK constants; it picks the progress dialog,
		 * the call made and the error text.
		 */
		private final int _task;
		/**
		 * Created in onPreExecute and either dismissed or left to auto-hide in onPostExecute.
		 */
		private DlgCustomProgress _pDlg;
		
		public WebServiceTask(int task) {
			_task = task;
		}
		
		@Override
        protected void onPreExecute(){
			// The verify dialog uses its own id, so its OK opens code entry, and it cannot be
			// cancelled, while other tasks use DLG_ID_PROGRESS, whose cancel stops the task.
			if (_task == TASK_VERIFY_NBR) {
				_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_VERIFY, false);
				_pDlg.setMessage("Sending code to verify phone number...");
				_pDlg.setCancelable(false);
			} else {
				_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
				if (_task == TASK_SERVICED_CITIES) {
					_pDlg.setMessage("Getting service area list...");
				}
			}
		
			_pDlg.show(getFragmentManager(), "dlg_progress");
        }
	
		@Override
		protected WebResponse doInBackground(Void... params) {
			// Stays null if the call throws or the task id is unknown, and onPostExecute turns
			// null into a failure message.
			WebResponse wr = null;
			
			try {
				WSHelper ws = WSHelper.getInstance();
				
				switch (_task) {
					case TASK_VERIFY_NBR:
						wr = ws.sendVerifyCode(_phoneDigits);
						break;
						
					case TASK_SERVICED_CITIES:
						wr = ws.getServicedCities();
						break;
						
					default:
						// no action
						break;
				}
			} catch (Exception ex) {
				Common.logError(ex, "SettingsActivity.WebServiceTask.doInBackground");
			}
			
			return wr;
		}
		
		@Override
		protected void onPostExecute(WebResponse wr) {
			try {
				String errMsg = "";
				// Stays true unless a code was sent, in which case the dialog shows a check mark
				// and hides itself after 1500 ms.
				boolean bCloseProgress = true;
				
				if (wr != null) {
					// Only HTTP 200 has its body read; any other status is reported as a timeout
					// or server error, with no task-specific handling.
					if (wr.getRespStatus() == HttpURLConnection.HTTP_OK) {
						switch (_task) {
							case TASK_VERIFY_NBR:
								WSGenericRespData grd = WSGenericRespData.parseData(wr.getRespData());
								// A 200 reply whose body does not report success still counts as a
								// failed send.
								if (grd.isSuccess()) {
									bCloseProgress = false;
									_pDlg.updateMessage("Code Sent");
									_pDlg.showCheckmark();
									_pDlg.autoHideAfterTimeout(1500);
								} else {
									errMsg = "Failed to send code. Please try again later.";
								}
								break;
								
							case TASK_SERVICED_CITIES:
								// response data should be JSON array of strings
								JSONArray jArray = new JSONArray(wr.getRespData());
								ArrayList<String> listCities = new ArrayList<String>();
								int len = jArray.length();
								for (int i = 0; i < len; i++) {
									listCities.add(jArray.getString(i));
								}
								showServiceAreas(listCities);
								break;
						}
					} else {
						if (wr.isTimedOut()) {
							errMsg = "Request timed out. Please try again later.";
						} else {
							errMsg = "An error occured on web server. Please try again later.";
						}
					}
				} else {
					// A null response means the call threw or returned nothing, so the message
					// names what failed for this task.
					if (_task == TASK_VERIFY_NBR) {
						errMsg = "Failed to send code.  Please try to verify again.";
					} else {
						errMsg = "Failed to get service area list. Please try again later.";
					}
				}
				
				if (bCloseProgress) {
					_pDlg.dismiss();
				}
				
				// An empty errMsg means success, so no error dialog is shown; the title names the
				// task that failed.
				if (errMsg.length() > 0) {
					String title = "Error";
					if(_task == TASK_SERVICED_CITIES){
						title = "Service Areas";
					}else if(_task == TASK_VERIFY_NBR){
						title = "Verify Number";
					}
					showOkDlg(title, errMsg);
				}
			} catch (Exception ex) {
				Common.logError(ex, "MainNew.WebServiceTask.onPostExecute");
			}
		}
	}
}
