/*
 * Lets the user edit one profile field, either name, phone or email, picked by an enum ordinal
 * passed in the launching intent. onCreate builds one input row for that field (two for the name)
 * and prefills it from _user. Save runs verifyInput and then doSave, which writes the trimmed text
 * back to _user, calls saveUserInfo and shows a non-cancelable "Saved" dialog. When that dialog
 * reports back through onDialogAction, the activity returns RESULT_OK and closes. _txt2 is
 * non-null only for the name case, and verifyInput relies on that.
 */
package com.norrador.taxiapp.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premtest.Common;

@SuppressLint("CutPasteId")
public class EnterInfoActivity extends NewBaseActivity
	implements OnDialogActionListener, View.OnClickListener {

	public static enum EnterInfoType { USER_NAME, USER_PHONE, USER_EMAIL };

	public static final String INTENT_EXTRA_INFO_TYPE = "com.norrador.taxiapp.infotype";

	private static final int DLG_ID_PROGRESS_SAVED = 1;

	private LinearLayout _parent;
	private EnterInfoType _infoType;
	private EditText _txt1;
	private EditText _txt2;
	private String _title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_enter_info);

			findViewById(R.id.btnClose).setOnClickListener(this);
			findViewById(R.id.btnSave).setOnClickListener(this);

			// A missing extra defaults to 0, which is USER_NAME. An ordinal outside the enum
			// throws here; the catch below logs it and leaves the screen half built.
			int ordinal = getIntent().getIntExtra(INTENT_EXTRA_INFO_TYPE, 0);
			_infoType = EnterInfoType.values()[ordinal];

			_parent = (LinearLayout)findViewById(R.id.layoutEnterInfo);
			TextView title = (TextView)findViewById(R.id.lblTitle);
			_parent.removeAllViews();
			LayoutInflater li = LayoutInflater.from(this);
			int inputType;
			
			// Reset so that the later null checks, and verifyInput's _txt2 test, see only the
			// fields built for the current type.
			_txt1 = _txt2 = null;
			switch (_infoType) {
				case USER_PHONE:
					title.setText(R.string.title_phone_nbr);
					_title = title.getText().toString();
					// Inflated with attachToRoot false so the row takes _parent's layout params,
					// but it is added only after it is configured.
					View v = li.inflate(R.layout.li_enter_info, _parent, false);   						
							_txt1 = (EditText)v.findViewById(R.id.editText);
					_txt1.setHint(R.string.hint_mobile_nbr);
					_txt1.setInputType(InputType.TYPE_CLASS_PHONE);
					_parent.addView(v);
					// The formatting watcher is attached before setText, so the prefilled number
					// is formatted as well.
					_txt1.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
					_txt1.setText(_user.getUserPhone());
					break;
				case USER_EMAIL:
					title.setText(R.string.title_email_address);
					_title = title.getText().toString();
					v = li.inflate(R.layout.li_enter_info, _parent, false);   						
							_txt1 = (EditText)v.findViewById(R.id.editText);
					_txt1.setHint(R.string.hint_email);
					_txt1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
					_parent.addView(v);
					_txt1.setText(_user.getUserEmail());
					break;
				case USER_NAME:
					title.setText(R.string.title_name);
					_title = title.getText().toString();
					v = li.inflate(R.layout.li_enter_info, _parent, false);   						
							_txt1 = (EditText)v.findViewById(R.id.editText);
					_txt1.setHint(R.string.hint_first_name);
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
					_txt1.setInputType(inputType);
					_parent.addView(v);
					v = li.inflate(R.layout.li_enter_info, _parent, false);   						
							_txt2 = (EditText)v.findViewById(R.id.editText);
					_txt2.setHint(R.string.hint_last_name);
					_txt2.setInputType(inputType);
					_parent.addView(v);
					_txt1.setText(_user.getUserFirstName());
					_txt2.setText(_user.getUserLastName());
					break;
			}

			// Puts the cursor after any prefilled text.
			if (_txt1 != null)
				_txt1.setSelection(_txt1.getText().length());

			if (_txt2 != null)
				_txt2.setSelection(_txt2.getText().length());

		} catch (Exception e) {
			Common.logError(e, "SettingsActivity.onCreate");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// _title is assigned in onCreate; if onCreate failed before that, the screen name becomes
		// "Enter null".
		fb_setScreenName("Enter " + _title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnClose:
				finish();
				break;
			case R.id.btnSave:
				if (verifyInput())
					doSave();
				break;
		}
	}

	@Override
	public void onDialogAction(int id, int action, int option) {
		switch (id) {
		// Closing with RESULT_OK waits for this callback from the "Saved" dialog and is not done
		// in doSave.
		case DLG_ID_PROGRESS_SAVED:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		}
	}

	private void doSave() {
		// The keyboard is hidden before the confirmation dialog appears over the form.
		hideKeyboard();

		switch (_infoType) {
			case USER_NAME:
				_user.setUserFirstName(_txt1.getText().toString().trim());
				_user.setUserLastName(_txt2.getText().toString().trim());
				break;
			case USER_EMAIL:
				_user.setUserEmail(_txt1.getText().toString().trim());
				break;
			case USER_PHONE:
				_user.setUserPhone(_txt1.getText().toString().trim());
				break;
		}

		saveUserInfo();

		// The dialog cannot be canceled and hides itself after 1500 ms; result and finish follow
		// in onDialogAction.
		DlgCustomProgress dlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SAVED, true);
		dlg.setMessage("Saved");
		dlg.setCancelable(false);
		dlg.show(getFragmentManager(), "dlg_progress_saved");
		dlg.autoHideAfterTimeout(1500L);
	}

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_parent.getWindowToken(), 0);
		} catch (Exception e) {
			Common.logError(e, "EnterInfoActivity.hideKeyboard");
		}
	}

	private boolean verifyInput() {
		boolean bValid = true;

		String temp = _txt1.getText().toString().trim();
		if (temp.length() == 0) {
			// Clearing whitespace-only text makes the red hint visible.
			_txt1.setText("");
			_txt1.setHintTextColor(Color.RED);
			bValid = false;
		} else {
			if (_infoType == EnterInfoType.USER_PHONE) {
				if (Common.getDigits(temp).length() != 10) {
					showOkDlg(R.string.dlg_title_invalid_mobile, R.string.dlg_msg_phone_not_ten_digits);
					// Returning here skips the _txt2 check, which is null for phone and email
					// anyway.
					return false;
				}
			} else if (_infoType == EnterInfoType.USER_EMAIL) {
				boolean bEmailValid = false;
				int len = temp.length();
				if (len > 4) {
					int i = temp.indexOf('@');
					if (i > 0) {
						if (i + 3 < len) {
							i = temp.indexOf('.', i + 2);
							if (i != -1)
								if (i < len-1)
									bEmailValid = true;
						}
					}
				}
				if (!bEmailValid) {
					showOkDlg(R.string.dlg_title_invalid_email, R.string.dlg_msg_invalid_email);
					return false;
				}
			}
		}

		if (_txt2 != null) {
			if (_txt2.getText().toString().trim().length() == 0) {
				_txt2.setText("");
				_txt2.setHintTextColor(Color.RED);
				bValid = false;
			}
		}
		
		return bValid;
	}
}
