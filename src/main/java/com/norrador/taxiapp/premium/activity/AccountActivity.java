/*
 * Adds a charge account by verifying its number and PIN with up to three servers, or shows a
 * stored account so it can be deleted or set as the default payment. onCreate picks the mode from
 * the intent extra. The add path runs verifyInput and then WebServiceTask, which shows a progress
 * dialog, calls verifyAccount on each server in turn in the background, and on success stores the
 * account through DBAdapter and may make it the user's default. Dialog results come back through
 * onDialogAction, keyed by the DLG_ID constants, which finishes the screen, cancels the task or
 * runs doDelete.
 */
package com.norrador.taxiapp.premium.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CustomButton;
import com.norrador.taxiapp.premium.custom.CustomCheckBox;
import com.norrador.taxiapp.premium.custom.CustomEditText;
import com.norrador.taxiapp.premium.custom.CustomTextView;
import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;

/**
 * Runs in two modes. Without the "com.norrador.taxiapp.account" extra it shows the add form; with it,
 * it shows that saved account, which can be deleted or made the default payment.
 */
public class AccountActivity extends NewBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnDialogActionListener {
    /**
     * Shared by the "Saved" confirmation and the add-progress dialog, so an OK from either closes
     * the screen and any other action cancels a running task.
     */
    private static final int DLG_ID_PROGRESS_ADD = 1;
    private static final int DLG_ID_ADD_FAILED = 2;
    private static final int DLG_ID_CONFIRM_DELETE = 3;
    protected CustomEditText _txtAccountNbr;
    protected CustomEditText _txtPIN;
    /**
     * Stays null unless the default checkbox is shown; a null box means "make it default" when
     * adding, but "leave the default unchanged" when saving an existing account.
     */
    protected CustomCheckBox _cbDefault;
    /**
     * Null selects add mode; WebServiceTask fills it once a verified account has been stored.
     */
    protected AccountInfo _account;
    private WebServiceTask _wsTask;
    private View _parent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_account);

            // A missing extra gives null here, which selects the add form below.
            _account = getIntent().getParcelableExtra("com.norrador.taxiapp.account");
            _cbDefault = null;
            _parent = findViewById(R.id.layoutParent);

            CustomButton btnAdd = findViewById(R.id.btnAdd);

            _wsTask = null;

            if (_account == null) {
                _txtAccountNbr = findViewById(R.id.txtAccountNbr);
                _txtPIN = findViewById(R.id.txtAccountPin);

                _txtAccountNbr.setOnEditorActionListener(this);
                _txtPIN.setOnEditorActionListener(this);
                _txtAccountNbr.requestFocus();

                findViewById(R.id.btnDelete).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.layoutInputFields).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                findViewById(R.id.btnDelete).setOnClickListener(this);

                btnAdd.setText(R.string.btn_save);

                CustomTextView txt = (CustomTextView) findViewById(R.id.lblAccountNbr);
                txt.setText(_account.ChargeNbr);

                CustomTextView txtName = (CustomTextView) findViewById(R.id.lblAccountName);
                txtName.setText(_account.Name);
            }

            findViewById(R.id.btnClose).setOnClickListener(this);
            btnAdd.setOnClickListener(this);

            // The label or checkbox is only adjusted when the user already has a default and at
            // least one card or account is stored; otherwise _cbDefault stays null, so a newly
            // added account becomes the default.
            if (_user.getDefaultPayment().length() > 0 && hasPaymentMethod()) {
                CustomTextView txt = (CustomTextView) findViewById(R.id.lblDefault);

                // Viewing the account that is already the default leaves nothing to save, so the
                // Save button is hidden.
                if (_account != null && _account.getDefaultId().equals(_user.getDefaultPayment())) {
                    txt.setText(R.string.txt_is_default_payment);

                    btnAdd.setVisibility(View.INVISIBLE);
                } else {
                    _cbDefault = (CustomCheckBox) findViewById(R.id.cbDefault);
                    _cbDefault.setVisibility(View.VISIBLE);

                    txt.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            Common.logError(ex, "AccountActivity.onCreate");
        }
    }

    protected void onResume() {
        super.onResume();
        fb_setScreenName("Account");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.btnAdd:
                doAdd();
                break;
            case R.id.btnDelete: {
                DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_CONFIRM_DELETE, true);
                dlg.setTitle(R.string.dlg_title_delete_account);
                dlg.setMessage(R.string.dlg_msg_delete_account);
                dlg.setPositiveBtnText(R.string.btn_yes);
                dlg.show(getFragmentManager(), "dlg_confirm_delete");
                break;
            }
        }
    }

    /**
     * Next or Done on the number field moves to the PIN field, and on the PIN field submits;
     * returning false for anything else lets the system apply its own handling.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = true;
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            switch (v.getId()) {
                case R.id.txtAccountNbr: {
                    _txtPIN.requestFocus();
                    return handled;
                }
                case R.id.txtAccountPin:
                    doAdd();
                    return handled;
                default:
                    break;
            }
        }

        return false;
    }

    public void onDialogAction(int id, int action, int option) {
        switch (id) {
            case DLG_ID_PROGRESS_ADD: {
                // OK on the progress dialog closes the screen; any other action cancels the web
                // task if one was started.
                if (action == ACTION_OK) {
                    finish();
                } else if (_wsTask != null) {
                    _wsTask.cancel(true);
                }
                break;
            }
            case DLG_ID_CONFIRM_DELETE: {
                if (action == ACTION_OK) {
                    doDelete();
                }
                break;
            }
        }
    }

    /**
     * In view mode only the default flag can change: a checked box writes the account's default id
     * into the user record and shows a "Saved" dialog that hides after 1500 ms, otherwise the
     * screen just closes. In add mode the keyboard is hidden, the input is checked, and a new task
     * is started with the trimmed values.
     */
    private void doAdd() {
        if (_account != null) {
            if (_cbDefault != null && _cbDefault.isChecked()) {
                _user.setDefaultPayment(_account.getDefaultId());
                saveUserInfo();

                DlgCustomProgress dlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_ADD, true);
                dlg.setMessage("Saved");
                dlg.setCancelable(false);
                dlg.show(getFragmentManager(), "dlg_progress_add");
                dlg.autoHideAfterTimeout(1500);
            } else {
                finish();
            }
        } else {
            hideKeyboard();

            if (verifyInput()) {
                _wsTask = new WebServiceTask();
                _wsTask._acctNbr = _txtAccountNbr.getText().toString().trim();
                _wsTask._pin = _txtPIN.getText().toString().trim();

                _wsTask.execute((Void) null);
            }
        }
    }

    /**
     * Deletes the stored row and, if it was the default payment, picks a replacement: the first
     * stored card's token, else the first account stored for the user's phone digits, else an
     * empty string. For example, with no cards and two other accounts, the first of those accounts
     * becomes the default.
     */
    private void doDelete() {
        try {
            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open();

            db.deleteAccount(_account.DatabaseId);

            if (_account.getDefaultId().equals(_user.getDefaultPayment())) {
                ArrayList<DBCCInfo> cards = db.getCreditCards();
                ArrayList<AccountInfo> accounts = db.getAccounts(Common.getDigits(_user.getUserPhone()));

                if (cards.size() > 0) {
                    _user.setDefaultPayment(cards.get(0).Token);
                } else if (accounts.size() > 0) {
                    _user.setDefaultPayment(accounts.get(0).getDefaultId());
                } else {
                    _user.setDefaultPayment("");
                }

                db.updateUserInfo(_user);
            }

            fb_logButtonEvent("Account.Delete_Account");

            db.close();

            finish();
        } catch (Exception ex) {
            Common.logError(ex, "AccountActivity.doDelete");
        }
    }

    /**
     * Returns false if the database call throws, so onCreate then leaves the default label and
     * checkbox untouched.
     */
    private boolean hasPaymentMethod() {
        boolean bReturn = false;

        try {
            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open();

            bReturn =(db.getCardCount() > 0 || db.getAccountCount() > 0);

            db.close();
        } catch (Exception ex) {
            Common.logError(ex, "AccountActivity.hasPaymentMethod");
        }

        return bReturn;
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_parent.getWindowToken(), 0);
        } catch (Exception ex) {
            Common.logError(ex, "AccountActivity.hideKeyboard");
        }
    }

    //Return TRUE if all input is valid, otherwise FALSE
    private boolean verifyInput() {
        // Both checks run before returning, so every empty field is marked at once; only the
        // number field is cleared, which removes whitespace-only text so its red hint shows.
        boolean bValid = true;

        String acctNbr = _txtAccountNbr.getText().toString().trim();
        String pin = _txtPIN.getText().toString().trim();

        if (acctNbr.length() == 0) {
            _txtAccountNbr.setText("");
            _txtAccountNbr.setHintTextColor(Color.RED);
            bValid = false;
        }

        if (pin.length() == 0) {
            _txtPIN.setHintTextColor(Color.RED);
            bValid = false;
        }

        return bValid;
    }

    /**
     * Verifies the account off the UI thread. doAdd fills the number and PIN before execute, and
     * _errMsg holds the latest server message, which on success becomes the account name.
     */
    private class WebServiceTask extends AsyncTask<Void, Void, String> {
        private DlgCustomProgress _dlgProgress;
        private String _acctNbr;
        private String _pin;
        private String _phoneNbr;
        private boolean _bAccountFound;
        private String _errMsg;

        public WebServiceTask() {
            _dlgProgress = null;
            _acctNbr = "";
            _pin = "";
            // The phone digits are read once, on the UI thread, when doAdd creates the task.
            _phoneNbr = Common.getDigits(_user.getUserPhone());
            _bAccountFound = false;
            _errMsg = null;
        }

        protected void onPreExecute() {
            _dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_ADD, false);
            _dlgProgress.setMessage("Adding Account...");
            _dlgProgress.show(getFragmentManager(), "dlg_progress_add");
        }

        /**
         * Returns the address of the server that gave the last answer, or null if cancelled or
         * stopped early; once the task is cancelled, AsyncTask does not call onPostExecute.
         */
        protected String doInBackground(Void... params) {
            String result = null;

            //Try each server in turn until the account is found
            String[] ips;
            // The order of servers depends on which Common build check is true, and the first
            // entry is always tried first.
            if (Common.isBNLBuild() || Common.isRideUnitedBuild()) {
                ips = new String[]{"services.dispatch.example", "203.0.113.20", "203.0.113.10"};
            } else if (Common.isTGIBuild()) {
                ips = new String[]{"203.0.113.10", "203.0.113.20", "services.dispatch.example"};
            } else {
                ips = new String[]{"203.0.113.20", "services.dispatch.example", "203.0.113.10"};
            }
            String ip = ips[0];

            addAccount(ip);

            if (!isCancelled()) {
                if (!_bAccountFound) {
                    // A failure whose message contains "active" or "match" is taken as a final
                    // answer about this account, so no further server is tried and the result
                    // stays null. Any other failure moves on to the next server; for example, a
                    // timeout on the first and success on the second returns ips[1].
                    if (accountFoundWithError()) {
                        return result;
                    }

                    ip = ips[1];

                    addAccount(ip);

                    if (isCancelled()) {
                        return result;
                    }

                    if (!_bAccountFound) {
                        if (accountFoundWithError()) {
                            return result;
                        }

                        ip = ips[2];

                        addAccount(ip);
                    }

                }

                // After a third attempt its address is returned whatever the server answered;
                // onPostExecute decides by _bAccountFound alone.
                result = ip;
            }

            return result;
        }

        /**
         * The server's reply message becomes the stored account name, and the returned address
         * chooses the site through AccountInfo.getSiteByIP.
         */
        protected void onPostExecute(String ip) {

            boolean bUpdateUser = false;

            if (_bAccountFound) {
                _account = new AccountInfo();
                _account.ChargeNbr = _acctNbr;
                _account.Name = _errMsg.trim();
                _account.PhoneNbr = _phoneNbr;
                _account.Site = AccountInfo.getSiteByIP(ip);

                // A null checkbox means none was shown, so the new account is made the default.
                if (_cbDefault == null || _cbDefault.isChecked()) {
                    _user.setDefaultPayment(_account.getDefaultId());
                    bUpdateUser = true;
                }

                DBAdapter db = DBAdapter.getInstance(getApplicationContext());
                db.open();

                db.addAccount(_account);

                if (bUpdateUser) {
                    db.updateUserInfo(_user);
                }

                db.close();

                _dlgProgress.updateMessage("Account Added");
                _dlgProgress.showCheckmark();
                _dlgProgress.autoHideAfterTimeout(2000);

                fb_logButtonEvent("Account.Add.Success");
            } else {
                _dlgProgress.dismiss();

                // No message from any server, for example after exceptions only, falls back to a
                // generic one.
                if (_errMsg == null) {
                    _errMsg = "There was a problem communicating with the web server, please try again later.";
                }

                DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_ADD_FAILED, false);
                dlg.setMessage(_errMsg);
                dlg.setTitle("Add Account Failed");
                dlg.show(getFragmentManager(), "dlg_add_failed");

                fb_logButtonEvent("Account.Add.Failed");
            }
        }

        private boolean accountFoundWithError() {
            return (_errMsg != null && (_errMsg.contains("active") || _errMsg.contains("match")));
        }

        /**
         * Sets _bAccountFound only on an HTTP 200 reply whose parsed data reports success. _errMsg
         * takes the reply's error message on any 200, or the response description on a timeout,
         * and is left unchanged on other failures or exceptions, so a message from an earlier
         * server can carry over.
         */
        private void addAccount(String ip) {
            try {
                WebResponse wr = WSHelper.getInstance().verifyAccount(_acctNbr, _pin, _phoneNbr, ip);

                if (wr != null && wr.getRespStatus() == 200) {
                    WSGenericRespData data = WSGenericRespData.parseData(wr.getRespData());

                    if (data.isSuccess()) {
                        _bAccountFound = true;
                    }
                    _errMsg = data.getErrorMsg();
                } else if (wr != null && wr.isTimedOut()) {
                    _errMsg = wr.getRespDescription();
                }
            } catch (Exception ex) {
                Common.logError(ex, "AccountActivity.WebServiceTask.addAccount");
            }
        }
    }
}
