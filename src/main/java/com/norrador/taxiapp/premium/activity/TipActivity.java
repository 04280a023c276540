/*
 * Lets the rider pick a tip, either for one ride (when a positive trip number arrives in the
 * intent) or as the account default, from four preset percent rows and an "other amount" row.
 * onCreate loads the stored tip JSON from the trip or the user into _tipData, and populateViews
 * builds the rows and preselects the one that matches it. Touches move the checkmark through
 * setChecked, which tracks the current row in _selectedView. On Update or Close, isInputValid
 * copies the selection into _tipData. doUpdate then either sends it to the web service in a
 * background task and stores it in the trip row on success, or saves it to the user record
 * locally.
 */
package com.norrador.taxiapp.premium.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CustomTextView;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.TipData;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.DlgTipAmount;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.Locale;

public class TipActivity extends NewBaseActivity implements View.OnClickListener
        , View.OnTouchListener, OnDialogActionListener
        , DlgTipAmount.OnTipAmountSetListener {

    /**
     * Dialog ids; only DLG_ID_PROGRESS_SAVE is acted on in onDialogAction, where it finishes the
     * screen.
     */
    private static final int DLG_ID_NO_SELECTION_TRIP = 1;
    private static final int DLG_ID_PROGRESS_SAVE = 2;

    /**
     * Set only in ride mode; null means default-tip mode, which changes button visibility, back
     * handling, validation and the save path.
     */
    protected DBTripData _trip;
    /**
     * onTipAmountSet and the preset branch of isInputValid keep TipPercent and TipAmount exclusive
     * by clearing the other one to "".
     */
    protected TipData _tipData;

    /**
     * The last option row; its tag is _txtOtherAmt, which is how onTouch tells it apart and opens
     * the amount dialog instead of checking it at once.
     */
    private View _otherAmtView;
    private CustomTextView _txtOtherAmt;

    /**
     * Row that currently shows its checkmark, or null when none does; compared by identity.
     */
    private View _selectedView;
    private int _colorSelected;
    /**
     * Percent captured at load; doUpdate compares only this against TipPercent to skip saving an
     * unchanged default tip.
     */
    private String _initialPercent;

    /**
     * Set by doUpdate in ride mode; showUpdatedDlg reuses it when set and creates its own dialog
     * otherwise.
     */
    protected DlgCustomProgress _dlgProgress;

    /**
     * Analytics screen name, "RideTip" or "DefaultTip", reported on every resume.
     */
    private String _screenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_tip);

            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open();

            // is there an active ride?
            ArrayList<DBTripData> activeTrips = new ArrayList<DBTripData>();
            db.populateTripLists(activeTrips, null);
            boolean bActiveTrip = false, bPickedUp = false;
            // The first trip that is due soon or already has a cab number counts as active; its
            // pick-up state decides which message the default-tip screen shows.
            for (DBTripData trip : activeTrips) {
                if (trip.isDueSoon() || trip.getCabNbr() > 0) {
                    bActiveTrip = true;
                    bPickedUp = trip.isPickedUp();
                    break;
                }
            }

            _tipData = new TipData();

            // A positive trip number selects ride mode; a missing or zero extra selects
            // default-tip mode.
            int tripNbr = getIntent().getIntExtra("com.norrador.taxiapp.tripnbr", 0);
            if (tripNbr > 0) {
                _trip = db.getTripInfo(tripNbr);
                _tipData.parseJSON(_trip.getTipDataJSON());

                ((TextView) findViewById(R.id.lblTitle)).setText(R.string.title_ride_tip);
                _screenName = "RideTip";

                findViewById(R.id.btnCancel).setOnClickListener(this);
                findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnUpdate).setOnClickListener(this);
            } else {
                // _user is inherited from NewBaseActivity.
                _tipData.parseJSON(_user.getTipDataJSON());
                _trip = null;
                _screenName = "DefaultTip";

                // only on *this* screen we'll show close, hide cancel
                findViewById(R.id.btnCancel).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnClose).setOnClickListener(this);
                findViewById(R.id.btnUpdate).setVisibility(View.INVISIBLE);

                // The warning appears only in default mode and only while an active trip exists.
                if (bActiveTrip) {
                    if (bPickedUp) {
                        showOkDlg(R.string.title_default_tip, R.string.dlg_msg_default_tip);
                    } else {
                        showOkDlg(R.string.title_default_tip
                                , R.string.dlg_msg_default_tip_not_picked_up);
                    }
                }
            }

            db.close();

            _selectedView = null;
            _colorSelected = Common.colorDarker(Color.WHITE, 0.15);

            _dlgProgress = null;

            // Taken before populateViews, which reads TipPercent but never changes it.
            _initialPercent = _tipData.TipPercent;

            populateViews();
        } catch(Exception e) {
            Common.logError(e, "TipActivity.onCreate");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        fb_setScreenName(_screenName);
    }

    @Override
    public void onBackPressed() {
        // In default mode back goes through the same save path as Close, so the selection is saved
        // rather than dropped; in ride mode back leaves without sending.
        if (_trip == null) {
            doClose();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnClose:
                doClose();
                break;

            // Cancel is visible only in ride mode and leaves without sending anything.
            case R.id.btnCancel:
                finish();
                break;

            case R.id.btnUpdate:
                if (isInputValid()) {
                    doUpdate();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down, up and cancel are consumed so the row gets the full highlight sequence; other
        // actions return false.
        boolean handled = true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(_colorSelected);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(Color.WHITE);
            // The choice applies only if the finger lifts inside the row, so dragging off it
            // abandons the selection.
            if (Common.pointWithinView(v, event.getX(), event.getY())) {
                // The dialog is told whether this is for a ride; the checkmark moves only once
                // onTipAmountSet reports a value.
                if (v.getTag() == _txtOtherAmt) {
                    DlgTipAmount.getInstance(_trip != null).show(getFragmentManager(), "dlg_tip_amount");
                } else {
                    setChecked(v);
                }
            }
            v.performClick();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundColor(Color.WHITE);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onDialogAction(int id, int action, int option) {
        switch (id) {
            case DLG_ID_PROGRESS_SAVE:
                finish();
                break;
        }
    }

    @Override
    public void onTipAmountSet(String amount, boolean isPercent) {
        if (isPercent) {
            _tipData.TipAmount = "";
            _tipData.TipPercent = amount;
        } else {
            _tipData.TipAmount = amount;
            _tipData.TipPercent = "";
        }

        setChecked(_otherAmtView);
        setOtherAmountText();
    }

    /**
     * Runs after a successful save in either mode. In ride mode the open progress dialog switches
     * to a checkmark; in default mode a new dialog is shown already checked. Both hide after 1500
     * ms.
     */
    protected void showUpdatedDlg() {
        if (_dlgProgress == null) {
            DlgCustomProgress dlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SAVE, true);
            dlg.setMessage("Tip Updated");
            dlg.setCancelable(false);
            dlg.show(getFragmentManager(), "dlg_progress_saved");
            dlg.autoHideAfterTimeout(1500);
        } else {
            _dlgProgress.updateMessage("Tip Updated");
            _dlgProgress.showCheckmark();
            _dlgProgress.autoHideAfterTimeout(1500);
        }

        // Builds ids such as "RideTip.Update.20" for a preset row, "DefaultTip.Set.Other" for the
        // Other row, and no suffix when nothing is selected, which can happen only in default
        // mode.
        String eventId;
        if (_trip == null) {
            eventId = "DefaultTip.Set";
        } else {
            eventId = "RideTip.Update";
        }

        if (_selectedView != null) {
            if (_selectedView == _otherAmtView) {
                eventId += ".Other";
            } else {
                eventId += "." + _tipData.TipPercent;
            }
        }

        fb_logButtonEvent(eventId);
    }

    /**
     * In default mode isInputValid always returns true, so Close always reaches doUpdate.
     */
    private void doClose() {
        if (isInputValid()) {
            doUpdate();
        }
    }

    /**
     * Ride mode shows a non-cancelable progress dialog and starts the request, whose result
     * onPostExecute handles. Default mode saves locally, or just finishes if the percent is
     * unchanged.
     */
    private void doUpdate() {
        if (_trip != null) {
            _dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SAVE, false);
            _dlgProgress.setMessage("Updating Ride Tip...");
            _dlgProgress.setCancelable(false);
            _dlgProgress.show(getFragmentManager(), "dlg_progress");

            new WebServiceTask().execute((Void) null);
        } else {
            // don't bother saving if nothing changed
            if (_initialPercent.equals(_tipData.TipPercent)) {
                finish();
            } else {
                // Stores the JSON on _user first so that saveUserInfo persists the new value.
                _user.setTipDataJSON(_tipData.toJSON());

                saveUserInfo();

                showUpdatedDlg();
            }
        }
    }

    /**
     * Sends the tip off the main thread; onPostExecute runs on the UI thread and relies on
     * _dlgProgress having been set by doUpdate.
     */
    private class WebServiceTask extends AsyncTask<Void, Void, WebResponse> {

        @Override
        protected WebResponse doInBackground(Void... params) {
            // Stays null when the call throws, which onPostExecute treats as a failure.
            WebResponse resp = null;

            try {
                WSHelper ws = WSHelper.getInstance();
                resp = ws.setTripTip(_trip.getTripNbr(), _tipData.TipPercent,
                        _tipData.TipAmount, _trip.getServerIP());
            } catch (Exception e) {
                Common.logError(e, "TipActivity.WebServiceTask.doInBackground");
            }

            return resp;
        }

        @Override
        protected void onPostExecute(final WebResponse resp) {
            try {
                boolean bSuccess = false;
                String msg = null;

                // Success needs HTTP 200 and a body that reports success; only then is the local
                // trip row updated, so the stored copy follows the server.
                if (resp != null && resp.getRespStatus() == 200) {
                    WSGenericRespData data = WSGenericRespData.parseData(resp.getRespData());
                    if (data.isSuccess()) {
                        _trip.setTipDataJSON(_tipData.toJSON());

                        DBAdapter db = DBAdapter.getInstance(getApplicationContext());
                        db.open();
                        db.updateTripInfo(_trip);
                        db.close();

                        bSuccess = true;

                        // RESULT_OK tells the caller that the ride tip changed.
                        setResult(RESULT_OK);

                        showUpdatedDlg();
                    } else {
                        msg = data.getErrorMsg();
                    }
                }

                // A null response, a non-200 status or a server-reported error all land here. The
                // server's message is used when one is given, and the progress dialog is dismissed
                // and cleared so the next attempt creates a new one.
                if (!bSuccess) {
                    fb_logButtonEvent("RideTip.Update.Failed");

                    _dlgProgress.dismiss();
                    _dlgProgress = null;

                    if (msg == null) {
                        msg = "An error occurred during the update tip process. Please " +
                                "try again later.";
                    }

                    showOkDlg("Update Tip Failed", msg);
                }
            } catch (Exception e) {
                Common.logError(e, "TipActivity.WebServiceTask.onPostExecute");
            }
        }
    }

    /**
     * Validates the selection and writes any chosen preset into _tipData. Ride mode requires a
     * selection, showing a dialog and returning false without one. Default mode is always valid,
     * and no selection clears TipPercent. A preset label such as "20%" becomes TipPercent "20"
     * with TipAmount cleared. The Other row keeps what onTipAmountSet stored.
     */
    private boolean isInputValid() {
        boolean valid = false;

        if (_selectedView == null && _trip != null) {
            DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_NO_SELECTION_TRIP, false);
            dlg.setMessage("No tip amount has been selected.");
            dlg.setTitle("Select Tip");
            dlg.show(getFragmentManager(), "dlg_no_selection");
        } else {
            if (_selectedView == null) {
                _tipData.TipPercent = "";
                valid = true;
            } else {
                Object tag = _selectedView.getTag();
                if (_selectedView != _otherAmtView) {
                    CustomTextView txt = (CustomTextView) tag;
                    _tipData.TipPercent = txt.getText().toString();
                    _tipData.TipPercent = _tipData.TipPercent.replaceAll("%", "");
                    _tipData.TipAmount = "";
                }

                valid = true;
            }
        }

        return valid;
    }

    /**
     * Builds five rows from one layout: 30, 25, 20 and 15 percent, then Other. Each row is tagged
     * with its text view, whose tag is the checkmark image that setChecked follows. A preset is
     * preselected when its label equals TipPercent plus "%", so a stored "20" matches "20%".
     */
    private void populateViews() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);

            String tip = _tipData.TipPercent + "%";

            LinearLayout parent = (LinearLayout) findViewById(R.id.layoutTipOptions);
            // Clearing first keeps a rebuild from duplicating rows.
            parent.removeAllViews();

            View optionView = inflater.inflate(R.layout.li_tip_percent, parent, false);
            CustomTextView txt30 = (CustomTextView) optionView.findViewById(R.id.txtTipPercent);
            ImageView img30 = (ImageView) optionView.findViewById(R.id.imgCheckmark);

            optionView.setOnTouchListener(this);
            optionView.setTag(txt30);
            txt30.setTag(img30);
            txt30.setText(R.string.txt_30_percent);
            if (txt30.getText().equals(tip)) {
                _selectedView = optionView;
            } else {
                img30.setVisibility(View.INVISIBLE);
            }
            parent.addView(optionView);

            optionView = inflater.inflate(R.layout.li_tip_percent, parent, false);
            CustomTextView txt25 = (CustomTextView) optionView.findViewById(R.id.txtTipPercent);
            ImageView img25 = (ImageView) optionView.findViewById(R.id.imgCheckmark);

            optionView.setOnTouchListener(this);
            optionView.setTag(txt25);
            txt25.setTag(img25);
            txt25.setText(R.string.txt_25_percent);
            if (txt25.getText().equals(tip)) {
                _selectedView = optionView;
            } else {
                img25.setVisibility(View.INVISIBLE);
            }
            parent.addView(optionView);

            optionView = inflater.inflate(R.layout.li_tip_percent, parent, false);
            CustomTextView txt20 = (CustomTextView) optionView.findViewById(R.id.txtTipPercent);
            ImageView img20 = (ImageView) optionView.findViewById(R.id.imgCheckmark);

            optionView.setOnTouchListener(this);
            optionView.setTag(txt20);
            txt20.setTag(img20);
            txt20.setText(R.string.txt_20_percent);
            if (txt20.getText().equals(tip)) {
                _selectedView = optionView;
            } else {
                img20.setVisibility(View.INVISIBLE);
            }
            parent.addView(optionView);

            optionView = inflater.inflate(R.layout.li_tip_percent, parent, false);
            CustomTextView txt15 = (CustomTextView) optionView.findViewById(R.id.txtTipPercent);
            ImageView img15 = (ImageView) optionView.findViewById(R.id.imgCheckmark);

            optionView.setOnTouchListener(this);
            optionView.setTag(txt15);
            txt15.setTag(img15);
            txt15.setText(R.string.txt_15_percent);
            if (txt15.getText().equals(tip)) {
                _selectedView = optionView;
            } else {
                img15.setVisibility(View.INVISIBLE);
            }
            parent.addView(optionView);

            _otherAmtView = inflater.inflate(R.layout.li_tip_percent, parent, false);
            _txtOtherAmt = (CustomTextView) _otherAmtView.findViewById(R.id.txtTipPercent);
            ImageView imgOther = (ImageView) _otherAmtView.findViewById(R.id.imgCheckmark);

            _otherAmtView.setOnTouchListener(this);
            _otherAmtView.setTag(_txtOtherAmt);
            _txtOtherAmt.setTag(imgOther);
            boolean bSet = false;
            // The Other row shows a stored value only when no preset matched. For example,
            // TipPercent "18" labels it "Other Amount: 18%" and selects it, while an empty
            // TipPercent ("%" matches no label) falls back to TipAmount.
            if (_selectedView == null) {
                bSet = setOtherAmountText();
            } else {
                _txtOtherAmt.setText(R.string.lbl_other_amount);
            }
            if (bSet) {
                _selectedView = _otherAmtView;
            } else {
                imgOther.setVisibility(View.INVISIBLE);
            }
            parent.addView(_otherAmtView);
        } catch(Exception e) {
            Common.logError(e, "TipActivity.populateViews");
        }
    }

    /**
     * Follows row tag to text view to image, hides the previous row's checkmark, shows the new one
     * and records the row; tapping the already selected row changes nothing.
     */
    private void setChecked(View v) {
        View vImg, vSelectedImg = null;

        if (v != _selectedView) {
            vImg = (View) v.getTag();
            View vTemp = vImg;
            vImg = (View) vImg.getTag();

            if (_selectedView != null) {
                vTemp = (View) _selectedView.getTag();
                vSelectedImg = (View) vTemp.getTag();
            }

            if (vSelectedImg != null) {
                vSelectedImg.setVisibility(View.INVISIBLE);
            }

            vImg.setVisibility(View.VISIBLE);

            _selectedView = v;
        }
    }

    /**
     * Returns true when the label shows a stored value, with a dollar amount taking precedence
     * over a percent. Locale.US fixes the dollar format to use a '.' decimal point.
     */
    private boolean setOtherAmountText() {
        boolean bRC = true;

        if (_tipData.TipAmount.length() > 0) {
            _txtOtherAmt.setText(String.format(Locale.US, "Other Amount: $%.2f"
                    , Double.parseDouble(_tipData.TipAmount)));
        } else if (_tipData.TipPercent.length() > 0) {
            _txtOtherAmt.setText(String.format("Other Amount: %s%%", _tipData.TipPercent));
        } else {
            _txtOtherAmt.setText(R.string.lbl_other_amount);
            bRC = false;
        }

        return bRC;
    }
}
