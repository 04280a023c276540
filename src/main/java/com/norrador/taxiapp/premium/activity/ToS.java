/*
 * Shows the bundled terms page from the app assets and, when the user hasn't accepted and the
 * caller didn't ask to hide the checkbox, lets them accept. Ticking the checkbox toggles the
 * Continue button, which stores acceptance in the user row and finishes with RESULT_FIRST_USER.
 * Otherwise both controls are hidden and the page is read-only.
 */
package com.norrador.taxiapp.premium.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premtest.Common;

public class ToS extends Activity {

    /**
     * Loaded once in onCreate; Continue writes it back with acceptance set.
     */
    private DBUserData _user;

    /**
     * Assigned after the checkbox listener is registered; the listener reads it only on later
     * check changes, by which point it is set.
     */
    private Button _btnContinue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            super.setContentView(R.layout.activity_tos);

            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open();
            _user = db.getUserInfo();
            db.close();

            WebView wv = (WebView) findViewById(R.id.webView1);
            wv.loadUrl("file:///android_asset/ToS.html");

            // allow hiding the check box if intent contains the
            //  "com.norrador.taxiapp.hidecheckbox" boolean
            boolean bHideCb = getIntent().getBooleanExtra("com.norrador.taxiapp.hidecheckbox", false);

            CheckBox cb = (CheckBox) findViewById(R.id.cbToSAccept);
            if (!bHideCb && !_user.isToSAccepted()) {
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // set button enabled state based on checkbox selected state
                        _btnContinue.setEnabled(isChecked);
                    }
                });
            } else {
                cb.setVisibility(View.GONE);
            }

            _btnContinue = (Button) findViewById(R.id.btnContinue);
            // Same condition as for the checkbox, so both controls are shown or hidden together.
            if (!bHideCb && !_user.isToSAccepted()) {
                _btnContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBAdapter db = DBAdapter.getInstance(getApplicationContext());
                        db.open();
                        _user.setToSAccepted(true);
                        db.updateUserInfo(_user);
                        db.close();

                        // RESULT_FIRST_USER signals acceptance; leaving with back keeps Android's
                        // default RESULT_CANCELED.
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                });
            } else {
                // hide it
                _btnContinue.setVisibility(View.GONE);
            }

        } catch(Exception e) {
            Common.logError(e, "ToS.onCreate");
        }
    }

}
