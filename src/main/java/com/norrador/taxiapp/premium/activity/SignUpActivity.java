/*
 * Collects first name, last name, e-mail and phone for registration. Fields are prefilled from
 * _user, and when the phone-state permission is granted the phone field is locked to the number
 * read from the device. onStart asks for that permission unless the user has chosen to continue
 * without it, and that choice survives recreation through the saved instance state. A denial opens
 * a dialog whose answer comes back through onDialogAction. The Next button, or the editor action
 * on the last field, runs doNext, which copies and checks the fields into _data and opens the next
 * registration step for a result.
 */
package com.norrador.taxiapp.premium.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CustomCheckBox;
import com.norrador.taxiapp.premium.custom.CustomEditText;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premtest.Common;

public class SignUpActivity extends NewBaseActivity
                            implements View.OnClickListener, TextView.OnEditorActionListener,
                                       CustomEditText.OnBackPressedListener, OnDialogActionListener {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the phone-state request.
     */
    private final static int REQUEST_PHONE_NBR_PERMISSION = 100;
    /**
     * Dialog ids given to DlgOKCancel.getInstance and matched again in onDialogAction to tell the
     * two denial dialogs apart.
     */
    private final static int DLG_ID_DELINED_PERMISSION = 1;
    private final static int DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION = 2;

    private CustomEditText _txtFirstName;
    private CustomEditText _txtLastName;
    private CustomEditText _txtEmail;
    private CustomEditText _txtPhone;
    private CustomCheckBox _checkBox;
    private RegistrationData _data;
    /**
     * Set once the user picks continue-without in either denial dialog; it stops onStart from
     * asking again, and onSaveInstanceState keeps it.
     */
    private boolean _bContinueWithout;

    //*********************
    // Overridden methods
    //*********************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_signup);

            _txtFirstName = (CustomEditText) findViewById(R.id.txtFirstName);
            _txtLastName = (CustomEditText) findViewById(R.id.txtLastName);
            _txtEmail = (CustomEditText) findViewById(R.id.txtEmail);
            _txtPhone = (CustomEditText) findViewById(R.id.txtPhone);
            _checkBox = (CustomCheckBox) findViewById(R.id.cbToS);

            _txtFirstName.setOnEditorActionListener(this);
            _txtLastName.setOnEditorActionListener(this);
            _txtEmail.setOnEditorActionListener(this);
            _txtPhone.setOnEditorActionListener(this);
            // Formatting can add separators to the text, so doNext and verifyInput compare and
            // count the result of Common.getDigits rather than the raw field text.
            _txtPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            findViewById(R.id.txtToS).setOnClickListener(this);
            findViewById(R.id.txtPrivacyPolicy).setOnClickListener(this);
            findViewById(R.id.btnNext).setOnClickListener(this);

            // onStart runs after onCreate, so setPhoneNbr can replace this prefilled phone with
            // the device number.
            _txtFirstName.setText(_user.getUserFirstName());
            _txtLastName.setText(_user.getUserLastName());
            _txtEmail.setText(_user.getUserEmail());
            _txtPhone.setText(_user.getUserPhone());

            // Starts with empty registration state; onActivityResult replaces it when a later step
            // returns its own copy.
            _data = new RegistrationData();
            // Once the user chooses to go on without the phone permission, it is not asked for again.
            _bContinueWithout = savedInstanceState != null
                    && savedInstanceState.getBoolean("com.norrador.taxiapp.continuewithout");
        } catch (Exception e) {
            Common.logError(e, "SignUpActivity.onCreate");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        fb_setScreenName("Signup");
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // This runs on every start, so returning from the app settings screen (opened from the
            // never-ask dialog) checks the permission again and fills the number if it was granted
            // there.
            if (hasReadPhoneStatePermission()) {
                setPhoneNbr();
            } else if (!_bContinueWithout) {
                requestPhoneNbrPermission();
            }
        } catch (Exception e) {
            Common.logError(e, "SignUpActivity.onStart");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RegistrationData regData = null;

        try {
            // RESULT_OK from the step that doNext started opens the main screen and ends sign-up.
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                // Any other result adopts the step's RegistrationData. If data or the extra is
                // missing, regData stays null and _data is left unchanged.
                regData = data.getParcelableExtra("com.norrador.taxiapp.regdata");
            }
        } catch (Exception e) {
        }

        if (regData != null) {
            _data = regData;
        }
    }

    @Override
    public void onBackPressed() {
        // SplashActivity starts this screen for a result and finishes itself when it gets anything
        // but RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        DlgOKCancel dlg;

        if (requestCode == REQUEST_PHONE_NBR_PERMISSION) {
            // An empty grantResults array comes from an interrupted request and is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setPhoneNbr();
            } else {
                // This is true after a plain denial, when the system will still show the prompt.
                // It is false after never-ask-again, when only the settings screen can grant the
                // permission, which is why those buttons get different labels.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_PERMISSION, true);
                } else {
                    dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION, true);
                    dlg.setPositiveBtnText("Change Permission");
                    dlg.setCancelBtnText("Continue Without");
                }
                dlg.setTitle("App Permission");
                dlg.setMessage("Phone permission is needed to verify this device's phone number. " +
                               "Without this verification, you will be unable to register your credit " +
                               "card, pay through this app, and use promo codes for discounts.");
                dlg.show(getFragmentManager(), "dlg_permission");
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.txtToS:
                    Intent intent = new Intent(this, ToS.class);
                    intent.putExtra("com.norrador.taxiapp.hidecheckbox", true);
                    startActivity(intent);
                    break;
                case R.id.txtPrivacyPolicy:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://taxiservice.example/privacy-policy/")));
                    break;
                case R.id.btnNext:
                    doNext();
                    break;
            }
        } catch (Exception e) {
            Common.logError(e, "SignUpActivity.onClick");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean bHandled = false;

        // Done and Next both move focus through the fields in order; returning true stops the
        // keyboard's default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            bHandled = true;

            switch (v.getId()) {
                case R.id.txtFirstName:
                    _txtLastName.requestFocus();
                    break;
                case R.id.txtLastName:
                    _txtEmail.requestFocus();
                    break;
                case R.id.txtEmail:
                    // setPhoneNbr disables the phone field once it has filled it from the device,
                    // so the e-mail field becomes the last field and submits the form.
                    if (_txtPhone.isEnabled()) {
                        _txtPhone.requestFocus();
                    } else {
                        doNext();
                    }
                    break;
                case R.id.txtPhone:
                    doNext();
                    break;
                default:
                    bHandled = false;
                    break;
            }
        }

        return bHandled;
    }

    @Override
    public void editTextBackPressed() {
    }

    @Override
    public void onDialogAction(int id, int action, int option) {
        switch (id) {
            case DLG_ID_DELINED_PERMISSION:
                // OK on the rationale dialog asks again; any other action turns on
                // continue-without.
                if (action == ACTION_OK) {
                    requestPhoneNbrPermission();
                } else {
                    _bContinueWithout = true;
                }
                break;
            case DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION:
                // Opens this app's settings page, where the permission can be granted; onStart
                // checks the permission again when the user comes back.
                if (action == ACTION_OK) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    _bContinueWithout = true;
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a recreated screen does not ask again after the user chose to
        // continue without the permission.
        outState.putBoolean("com.norrador.taxiapp.continuewithout", _bContinueWithout);
    }

    //*******************
    // Private methods
    //*******************
    private void doNext() {
        Intent intent;

        // verifyInput has already copied the current field text into _data, so the checks below
        // see what the user typed.
        if (verifyInput()) {
            // A non-empty verified phone comes from an earlier verification. If the user has since
            // edited the number, the flag is cleared and the user is sent back to verification.
            if (_data.getVerifiedPhone().length() > 0) {
                String nbr = Common.getDigits(_data.getPhone());

                if (_data.getVerifiedPhone().equals(nbr)) {
                    _data.setPhoneVerified(true);
                } else {
                    _data.setPhoneVerified(false);
                }
            }

            // Routing: verified with a card chosen goes to adding the card, verified alone asks
            // about a card, and unverified goes to phone verification.
            if (_data.isPhoneVerified() && _data.isAddCardSelected()) {
                intent = new Intent(this, AddCardActivity.class);
            } else if (_data.isPhoneVerified()) {
                intent = new Intent(this, AskAddCardActivity.class);
            } else {
                intent = new Intent(this, VerifyMobileNbrActivity.class);
            }
            intent.putExtra("com.norrador.taxiapp.regdata", _data);
            // onActivityResult looks only at resultCode, so this request code is not checked.
            startActivityForResult(intent, 1);
        }
    }

    private void requestPhoneNbrPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                                          REQUEST_PHONE_NBR_PERMISSION);
    }

    /**
     * Copies Common.DEVICE_PHONE_NBR into _user after setDevicePhoneNbr, even when it is empty.
     * Only a non-empty number is shown and locks the field; an empty one leaves the field
     * editable.
     */
    private void setPhoneNbr() {
        try {
            setDevicePhoneNbr();

            _user.setUserPhone(Common.DEVICE_PHONE_NBR);
            if (_user.getUserPhone().length() > 0) {
                _data.setDevicePhoneNbrSet(true);

                _txtPhone.setText(_user.getUserPhone());
                _txtPhone.setEnabled(false);
            }
        } catch (Exception e) {
            Common.logError(e, "SignUpActivity.setPhoneNbr");
        }
    }

    /**
     * Copies the trimmed field text into _data, marks each empty field and the unchecked box in
     * red, then checks the e-mail shape and phone length. Returns false if any check fails.
     */
    private boolean verifyInput() {
        boolean bValid = true;
        boolean bEmailValid = false;
        String prevPhoneNbr = _data.getPhone();

        _data.setFirstName(_txtFirstName.getText().toString().trim());
        _data.setLastName(_txtLastName.getText().toString().trim());
        _data.setEmail(_txtEmail.getText().toString().trim());
        _data.setPhone(_txtPhone.getText().toString().trim());

        // A changed phone number invalidates any code already sent for the old number.
        if (!_data.getPhone().equals(prevPhoneNbr)) {
            _data.setCodeSent(false);
        }

        if (_data.getFirstName().length() == 0) {
            // Clearing the text removes whitespace-only input, so the red hint becomes visible.
            _txtFirstName.setText("");
            _txtFirstName.setHintTextColor(Color.RED);
            bValid = false;
        }

        if (_data.getLastName().length() == 0) {
            _txtLastName.setText("");
            _txtLastName.setHintTextColor(Color.RED);
            bValid = false;
        }

        if (_data.getEmail().length() == 0) {
            _txtEmail.setText("");
            _txtEmail.setHintTextColor(Color.RED);
            bValid = false;
        }

        if (_data.getPhone().length() == 0) {
            _txtPhone.setText("");
            _txtPhone.setHintTextColor(Color.RED);
            bValid = false;
        }

        if (!_checkBox.isChecked()) {
            _checkBox.setButtonDrawable(R.drawable.cb_red_btn);
            bValid = false;
        }

        // Basic e-mail shape check: something@something.something
        String temp = _data.getEmail();
        if (temp.length() > 4) {
            int i = temp.indexOf('@');
            if (i > 0) {
                if (i + 3 < temp.length()) {
                    i = temp.indexOf('.', i + 2);
                    if (i != -1 && i < temp.length() - 1) {
                        bEmailValid = true;
                    }
                }
            }
        } else if (temp.length() == 0) {
            bEmailValid = true;
        }

        // At most one dialog is shown, because the phone-length check runs only when the e-mail
        // shape passed.
        if (!bEmailValid) {
            showOkDlg(R.string.dlg_title_invalid_email, R.string.dlg_msg_invalid_email);
            bValid = false;
        } else {
            int len = Common.getDigits(_data.getPhone()).length();
            // len is the length that Common.getDigits returns for the phone. Zero is left to the
            // red hint; any count other than 10 shows the dialog.
            if (len > 0 && len != 10)
            {
                showOkDlg(R.string.dlg_title_invalid_mobile, R.string.dlg_msg_phone_not_ten_digits);
                bValid = false;
            }
        }

        return bValid;
    }
}
