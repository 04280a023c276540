/*
 * Collects a four-digit verification code for the phone number in the registration data and checks
 * it before signup is finished. On first resume, if the data says no code was sent yet, an
 * AsyncTask asks the web service to send one while a progress dialog shows; the resend button does
 * the same after a confirmation dialog. Typed characters go into a hidden edit field whose text
 * watcher copies each character into one of four labels. When the typed text matches the code
 * WSHelper gives for the phone digits, the user continues to the add-card screen, whose result is
 * passed straight back; otherwise the profile is saved and the activity finishes with RESULT_OK.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CustomEditText;
import com.norrador.taxiapp.premium.custom.CustomTextView;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

public class VerifyMobileNbrActivity extends NewBaseActivity implements View.OnClickListener, OnDialogActionListener {

    /**
     * Ids that let onDialogAction tell the progress dialog apart from the resend confirmation.
     */
    private static final int DLG_ID_PROGRESS_SEND = 1;
    private static final int DLG_ID_RESEND_CODE = 2;

    private CustomEditText _txtHidden;
    private CustomTextView _lblDigit1;
    private CustomTextView _lblDigit2;
    private CustomTextView _lblDigit3;
    private CustomTextView _lblDigit4;

    /**
     * Registration data from the intent. The flags set on it, code sent and phone verified, go
     * back to the caller on back or forward to the add-card screen.
     */
    protected RegistrationData _data;
    /**
     * Only the digits of the phone, used both for sending the code and for checking it.
     */
    protected String _phoneDigits;
    /**
     * True until the first resume has started a send, so later resumes do not send again.
     */
    private boolean _bSendCode;
    /**
     * Last started send task, kept so that closing the progress dialog can cancel it.
     */
    private WebServiceTask _wsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_verify_mobile_nbr);

            _data = getIntent().getParcelableExtra("com.norrador.taxiapp.regdata");
            _phoneDigits = Common.getDigits(_data.getPhone());
            // A code already sent, as recorded in the registration data, means no automatic send.
            _bSendCode = !_data.isCodeSent();
            _wsTask = null;

            _lblDigit1 = (CustomTextView)findViewById(R.id.txtDigit1);
            _lblDigit2 = (CustomTextView)findViewById(R.id.txtDigit2);
            _lblDigit3 = (CustomTextView)findViewById(R.id.txtDigit3);
            _lblDigit4 = (CustomTextView)findViewById(R.id.txtDigit4);

            _txtHidden = (CustomEditText)findViewById(R.id.txtHiddenCode);
            _lblDigit1.setText("");
            _lblDigit2.setText("");
            _lblDigit3.setText("");
            _lblDigit4.setText("");

            _txtHidden.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean bRetVal = false;

                    // Done or Next on the keyboard runs the same check as the Next button.
                    if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        doNext();
                        bRetVal = true;
                    }
                    return bRetVal;
                }
            });
            _txtHidden.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A positive count means characters were inserted, and the new length picks
                    // the label; typing 7 after "12" gives length 3, so the third label shows 7.
                    // If several characters arrive at once, only the label matching the final
                    // length is set. Lengths above 4 change no label.
                    if(count > 0) {
                        switch(s.length()) {
                            case 1:
                                _lblDigit1.setText(String.valueOf(s.charAt(0)));
                                break;
                            case 2:
                                _lblDigit2.setText(String.valueOf(s.charAt(1)));
                                break;
                            case 3:
                                _lblDigit3.setText(String.valueOf(s.charAt(2)));
                                break;
                            case 4:
                                _lblDigit4.setText(String.valueOf(s.charAt(3)));
                                break;
                        }
                    }
                    else {
                        // On deletion, the remaining length picks the label to clear; going from
                        // "123" to "12" clears the third label.
                        switch(s.length()) {
                            case 0:
                                _lblDigit1.setText("");
                                break;
                            case 1:
                                _lblDigit2.setText("");
                                break;
                            case 2:
                                _lblDigit3.setText("");
                                break;
                            case 3:
                                _lblDigit4.setText("");
                                break;
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            findViewById(R.id.btnResendCode).setOnClickListener(this);
            findViewById(R.id.btnNext).setOnClickListener(this);
        }
        catch(Exception ex) {
            Common.logError(ex, "VerifyMobileNbrActivity");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the add-card screen, whatever the request code, is handed back unchanged
        // and this screen closes.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back returns the registration data with RESULT_CANCELED, so the caller keeps changes
        // such as the code-sent flag.
        Intent intent = new Intent();
        intent.putExtra("com.norrador.taxiapp.regdata", _data);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fb_setScreenName("SignupVerifyCode");
        if(_bSendCode) {
            _bSendCode = false;

            _wsTask = new WebServiceTask();
            _wsTask.execute((Void)null);
        }
    }

    @Override
    public void onClick(View v) {
        DlgOKCancel dlg;

        switch(v.getId()) {
            case R.id.btnResendCode:
                // Resend first asks for confirmation; only OK starts a new send task, in
                // onDialogAction.
                dlg = DlgOKCancel.getInstance(DLG_ID_RESEND_CODE, true);
                dlg.setTitle(R.string.dlg_title_resend_code);
                dlg.setMessage(R.string.dlg_msg_resend_code);
                dlg.setPositiveBtnText(R.string.btn_send_code);
                dlg.show(getFragmentManager(), "dlg_resend_code");
                break;
            case R.id.btnNext:
                doNext();
                break;
        }
    }

    @Override
    public void onDialogAction(int id, int action, int option) {
        switch(id) {
            case DLG_ID_PROGRESS_SEND:
                // Any nonzero action from the progress dialog cancels the running send task,
                // interrupting it if it is running.
                if(action != 0 && _wsTask != null) {
                    _wsTask.cancel(true);
                }
                break;
            case DLG_ID_RESEND_CODE:
                if(action == ACTION_OK) {
                    _wsTask = new WebServiceTask();
                    _wsTask.execute((Void)null);
                }
                break;
        }
    }

    private void doNext() {
        Intent intent;

        // Compares the whole typed text with the value WSHelper.getVerifyCode returns for the
        // phone digits. Any mismatch, including fewer than four characters, shows an error dialog
        // and leaves the screen open.
        if(!_txtHidden.getText().toString().equals(WSHelper.getInstance().getVerifyCode(_phoneDigits))) {
            showOkDlg(R.string.dlg_title_incorrect_code, R.string.dlg_msg_incorrect_code);
        }
        else {
            _data.setPhoneVerified(true);
            _data.setVerifiedPhone(_phoneDigits);

            // With a device phone number set, signup continues to the add-card screen. Otherwise
            // the profile is completed here.
            if(_data.isDevicePhoneNbrSet()) {
                intent = new Intent(VerifyMobileNbrActivity.this, AskAddCardActivity.class);
                intent.putExtra("com.norrador.taxiapp.regdata", _data);
                startActivityForResult(intent, 1);
            }
            else {
                // Copies the profile into _user and marks signup complete, with the phone verified
                // but the device phone not verified, then saves before returning RESULT_OK.
                _user.setUserFirstName(_data.getFirstName());
                _user.setUserLastName(_data.getLastName());
                _user.setUserEmail(_data.getEmail());
                _user.setUserPhone(_data.getPhone());
                _user.setProfileEntered(true);
                _user.setPhoneVerified(true);
                _user.setDevicePhoneVerified(false);
                _user.setSignupComplete(true);
                saveUserInfo();
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Shows a progress dialog, sends the code in the background and reports the outcome on the
     * main thread.
     */
    private class WebServiceTask extends AsyncTask<Void, Void, WebResponse> {

        private DlgCustomProgress _dlgProgress;

        @Override
        protected void onPreExecute() {
            _dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SEND, false);
            _dlgProgress.setMessage("Sending Code...");
            _dlgProgress.show(getFragmentManager(), "dlg_progress");
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            WSHelper ws;
            WebResponse resp = null;

            try {
                ws = WSHelper.getInstance();
                // An exception leaves resp null, which onPostExecute reports as a failed send.
                resp = ws.sendVerifyCode(_phoneDigits);
            }
            catch(Exception ex) {
                Common.logError(ex, "VerifyMobileNbrActivity.WebServiceTask.doInBackground");
            }

            return resp;
        }

        @Override
        protected void onPostExecute(WebResponse wr) {
            WSGenericRespData data;
            boolean bError = true;
            String errMsg = "";

            try {
                // There are four outcomes: no response, an HTTP 200 with a success or failure
                // body, a timeout, or another server error.
                if (wr == null) {
                    errMsg = "Failed to send code.  Please try to resend it.";
                }
                else if (wr.getRespStatus() == 200) {
                    data = WSGenericRespData.parseData(wr.getRespData());
                    if (data.isSuccess()) {
                        // Only a successful send sets the code-sent flag; the progress dialog then
                        // closes itself after 1500 ms.
                        _data.setCodeSent(true);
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

                // On any error, the progress dialog is dismissed and the message is shown in an OK
                // dialog.
                if (bError) {
                    _dlgProgress.dismiss();
                    showOkDlg("Send Code", errMsg);
                }
            }
            catch(Exception ex) {
                Common.logError(ex, "VerifyMobileNbrActivity.WebServiceTask.onPostExecute");
            }
        }
    }

}
