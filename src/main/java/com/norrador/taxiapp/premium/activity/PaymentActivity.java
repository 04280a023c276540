/*
 * Screen that lists stored credit cards and business accounts, either for managing them or, when
 * started with a trip number, for choosing which card pays that trip. onCreate loads the trip and
 * sets up the buttons for one of the two modes. onResume reloads the user, cards and accounts from
 * DBAdapter and rebuilds the rows, each tagged with its DBCCInfo or AccountInfo so onTouch can
 * open an editor or record the selected token. In trip mode, Update sends the selected token to
 * the server on a background task, then saves it to the trip record and shows a self-hiding
 * confirmation; any action the progress dialog reports finishes the activity.
 */
package com.norrador.taxiapp.premium.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CustomTextView;
import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.Locale;

public class PaymentActivity extends NewBaseActivity implements OnTouchListener, OnClickListener, OnDialogActionListener
{
	private static final int DLG_ID_PROGRESS_UPDATE = 1;
	
	/**
	 * Non-null only in trip mode; the mode checks in onTouch and updateViews test this field.
	 */
	protected DBTripData _trip;
	
	private ArrayList<DBCCInfo> _cards;
	private ArrayList<AccountInfo> _accounts;
	
	private int _colorSelected;

	private CustomTextView _lblPaymentMethods;
	private LinearLayout _layoutPaymentMethods;
	
	/**
	 * Token of the card checked in trip mode. It starts as the trip's current token, and doUpdate
	 * compares against that to skip an unchanged update.
	 */
	private String _selectedToken;
	
	private DlgCustomProgress _dlgProgress;

	/**
	 * Matches the lower-cased type by substring in a fixed order and returns 0 for null, empty or
	 * unmatched types, which callers treat as "keep the layout's image". For example "MasterCard
	 * Debit" becomes "mastercard debit" and maps to the mastercard drawable. A type containing
	 * both "american" and "visa" gets amex because it is checked first.
	 */
	public static int getCardImageId(String type)
	{
		int resId = 0;
		if (type != null && type.length() > 0) {
			String lowerType = type.toLowerCase(Locale.US);
			if (lowerType.contains("american")) {
				resId = R.drawable.amex;
			} else if (lowerType.contains("diners")) {
				resId = R.drawable.diners;
			} else if (lowerType.contains("discover")) {
				resId = R.drawable.discover;
			} else if (lowerType.contains("mastercard")) {
				resId = R.drawable.mastercard;
			} else if (lowerType.contains("visa")) {
				resId = R.drawable.visa_icon;
			} else if (lowerType.contains("jcb")) {
				resId = R.drawable.jcb;
			} else if (lowerType.contains("maestro")) {
				resId = R.drawable.maestro;
			}			
		}
		return resId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_payment);
			
			_cards = null;
			_accounts = null;

			// Pressed-row highlight, derived from white by Common.colorDarker with 0.15; onTouch
			// sets it on touch-down.
			_colorSelected = Common.colorDarker(Color.WHITE, 0.15);
			
			_selectedToken = null;
			
			_dlgProgress = null;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutAddCard);
			// The tag routes this row through the same card branch in onTouch as listed cards; the
			// add path is the case where CCNbr is empty, which starts the editor with no card
			// extra and logs the add event.
			layout.setTag(new DBCCInfo());
			layout.setOnTouchListener(this);

			layout = (LinearLayout) findViewById(R.id.layoutAddAccount);
			layout.setTag(new AccountInfo());
			layout.setOnTouchListener(this);
			
			_lblPaymentMethods = (CustomTextView) findViewById(R.id.lblPaymentMethods);
			_layoutPaymentMethods = (LinearLayout) findViewById(R.id.layoutPaymentMethods);

			// A missing or zero extra selects management mode; a positive number with no stored
			// trip finishes the activity.
			int tripNbr = getIntent().getIntExtra("com.norrador.taxiapp.tripnbr", 0);
			if (tripNbr > 0) {
				DBAdapter db = DBAdapter.getInstance(getApplicationContext());
				db.open();
				_trip = db.getTripInfo(tripNbr);
				db.close();
				if (_trip != null) {
					((TextView) findViewById(R.id.lblTitle)).setText(R.string.title_ride_payment);
					findViewById(R.id.layoutAddPaymentMethod).setVisibility(View.GONE);
					_lblPaymentMethods.setText(R.string.lbl_select_payment_method);
					// Pre-selects the trip's current token so its row shows the checkmark when
					// updateViews runs.
					_selectedToken = _trip.getPaymentToken();
					findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
					findViewById(R.id.btnCancel).setOnClickListener(this);
					findViewById(R.id.btnUpdate).setOnClickListener(this);
				} else {
					finish();
				}
			} else {
				findViewById(R.id.btnClose).setOnClickListener(this);
				findViewById(R.id.btnCancel).setVisibility(View.INVISIBLE);
				findViewById(R.id.btnUpdate).setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			Common.logError(e, "PaymentActivity.onCreate");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
    fb_setScreenName("Payment");
		populateLists();
		updateViews();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Untagged views return false and are left to normal handling.
		Object obj = v.getTag();
		if (obj != null) {
			// Returning true on down keeps this view receiving the gesture; the row acts only on
			// up inside its bounds, so dragging off it does nothing but clear the highlight.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(_colorSelected);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(Color.WHITE);
				if (Common.pointWithinView(v, event.getX(), event.getY())) {
					if (obj instanceof DBCCInfo) {
						DBCCInfo ccInfo = (DBCCInfo) obj;
						if (_trip == null) {
							Intent intent = new Intent(this, CreditCardActivity.class);
							if (ccInfo.CCNbr.length() > 0) {
								intent.putExtra("com.norrador.taxiapp.creditcard", ccInfo);
							} else {
                fb_logButtonEvent("Payment.Add_Credit_Card");
              }
							startActivity(intent);
						} else {
							// In trip mode a card tap only moves the selection and redraws the
							// checkmarks; nothing is saved until Update.
							_selectedToken = ccInfo.Token;
							updateViews();
						}
					} else if (obj instanceof AccountInfo) {
						AccountInfo acctInfo = (AccountInfo) obj;
						Intent intent = new Intent(this, AccountActivity.class);
						if (acctInfo.ChargeNbr.length() > 0) {
							intent.putExtra("com.norrador.taxiapp.account", acctInfo);
						} else {
              fb_logButtonEvent("Payment.Add_Business_Account");
            }
						startActivity(intent);
					}
				}
				// Reports the tap as a click, as Android expects when onTouch consumes touches, so
				// accessibility services still see it.
				v.performClick();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundColor(Color.WHITE);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.btnClose:
			case R.id.btnCancel:
				finish();
				break;
			case R.id.btnUpdate:
				doUpdate();
				break;
		}		
	}

	@Override
	public void onDialogAction(int dlgId, int action, int option)
	{
		// Only the progress dialog id is handled, and any action it reports ends the screen.
		switch (dlgId) {
		case DLG_ID_PROGRESS_UPDATE:
			finish();
			break;
		}
	}
	
	protected void showUpdatedDlg()
	{
		// Reuses the dialog doUpdate opened, so this must only run while _dlgProgress is non-null.
		_dlgProgress.updateMessage("Payment Method Updated");
		_dlgProgress.showCheckmark();
		_dlgProgress.autoHideAfterTimeout(1500);
	}
	
	private void doUpdate()
	{
		// An unchanged selection just closes the screen without a server call.
		if (_trip.getPaymentToken().equals(_selectedToken)) {
			finish();
		} else {
			// Not cancelable, so the user cannot dismiss it while the request runs; its id routes
			// its actions to onDialogAction.
			_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_UPDATE, false);
			_dlgProgress.setMessage("Updating Payment Method...");
			_dlgProgress.setCancelable(false);
			_dlgProgress.show(getFragmentManager(), "dlg_progress");
			WebServiceTask task = new WebServiceTask();
			task.execute((Void) null);
		}
	}
	
	/**
	 * Treats null lists as empty because populateLists leaves them null when the database read
	 * fails before they are assigned.
	 */
	private boolean listAreEmpty()
	{
		int total = 0;
		if (_cards != null) {
			total += _cards.size();
		}
		if (_accounts != null) {
			total += _accounts.size();
		}
		return total == 0;
	}
	
	private void populateLists()
	{
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			_user = db.getUserInfo();
			_cards = db.getCreditCards();
			// Accounts are looked up by the digits of the user's phone number, so the user record
			// is read first in the same session.
			_accounts = db.getAccounts(Common.getDigits(_user.getUserPhone()));
			db.close();
		} catch (Exception e) {
			Common.logError(e, "PaymentActivity.populateLists");
		}
	}
	
	/**
	 * Trip mode lists only cards, with a checkmark on the selected token. Management mode lists
	 * cards then accounts, marking the user's default payment, or hides the list when both are
	 * empty. removeAllViews before each rebuild keeps repeated onResume calls from duplicating
	 * rows; an exception is logged and leaves the list partly built.
	 */
	private void updateViews()
	{
		try {
			if (_trip != null) {
				_layoutPaymentMethods.removeAllViews();
				LayoutInflater li = LayoutInflater.from(this);
				for (DBCCInfo ccInfo : _cards) {
					// Passing the parent with attachToRoot false applies its layout params while
					// leaving the attach to addView.
					View layout = li.inflate(R.layout.li_credit_card_select, _layoutPaymentMethods, false);
					layout.setTag(ccInfo);
					layout.setOnTouchListener(this);
					int resId = getCardImageId(ccInfo.CCType);
					if (resId != 0) {
						ImageView imgView = (ImageView) layout.findViewById(R.id.imgCard);
						imgView.setImageResource(resId);	
					}
					CustomTextView tv = (CustomTextView) layout.findViewById(R.id.txtCardNbr); 
					tv.setText(ccInfo.toString());
					if (ccInfo.Token.equals(_selectedToken)) {
						layout.findViewById(R.id.imgCheckmark).setVisibility(View.VISIBLE);
					}
					_layoutPaymentMethods.addView(layout);
				}
			} else {
				if (listAreEmpty()) {
					_lblPaymentMethods.setVisibility(View.INVISIBLE);
					_layoutPaymentMethods.setVisibility(View.INVISIBLE);
				} else {
					_layoutPaymentMethods.removeAllViews();
					LayoutInflater li = LayoutInflater.from(this);
					for (DBCCInfo ccInfo : _cards) {
						View layout = li.inflate(R.layout.li_credit_card, _layoutPaymentMethods, false);
						layout.setTag(ccInfo);
						layout.setOnTouchListener(this);
						int resId = getCardImageId(ccInfo.CCType);
						if (resId != 0) {
							ImageView imgView = (ImageView) layout.findViewById(R.id.imgCard);
							imgView.setImageResource(resId);	
						}
						CustomTextView tv = (CustomTextView) layout.findViewById(R.id.txtCardNbr); 
						tv.setText(ccInfo.toString());
						if (ccInfo.Token.equals(_user.getDefaultPayment())) {
							layout.findViewById(R.id.txtDefault).setVisibility(View.VISIBLE);
						}
						_layoutPaymentMethods.addView(layout);
					}
					for (AccountInfo acctInfo : _accounts) {
						View layout = li.inflate(R.layout.li_account, _layoutPaymentMethods, false);
						layout.setTag(acctInfo);
						layout.setOnTouchListener(this);
						// Accounts match the default through getDefaultId, whereas cards compare
						// their token directly.
						if (_user.getDefaultPayment().equals(acctInfo.getDefaultId())) {
							layout.findViewById(R.id.txtDefault).setVisibility(View.VISIBLE);
						}
						CustomTextView tv = (CustomTextView) layout.findViewById(R.id.txtAccount);
						tv.setText(acctInfo.toString());
						_layoutPaymentMethods.addView(layout);
					}
					_lblPaymentMethods.setVisibility(View.VISIBLE);
					_layoutPaymentMethods.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "PaymentActivity.populateViews");
		}
	}
	
	/**
	 * Runs the server call off the UI thread and applies the result on it; a null response means
	 * the call threw.
	 */
	private class WebServiceTask extends AsyncTask<Void, Void, WebResponse>
	{
		@Override
		protected WebResponse doInBackground(Void... params)
		{
			WebResponse resp = null;
			try {
				resp = WSHelper.getInstance().setTripPaymentMethod(_trip.getTripNbr(), _selectedToken, _trip.getServerIP());
			} catch (Exception e) {
				Common.logError(e, "PaymentActivity.WebServiceTask.doInBackground");
			}
			return resp;
		}

		@Override
		protected void onPostExecute(WebResponse resp)
		{
			try {
				boolean bSuccess = false;
				String errorMsg = null;
				// Success needs HTTP 200 and a success flag in the parsed body. Only then is the
				// token written to the local trip, so the stored record changes only after the
				// server accepts it.
				if (resp != null && resp.getRespStatus() == 200) {
					WSGenericRespData data = WSGenericRespData.parseData(resp.getRespData());
					if (data.isSuccess()) {
						_trip.setPaymentToken(_selectedToken);
						DBAdapter db = DBAdapter.getInstance(getApplicationContext());
						db.open();
						db.updateTripInfo(_trip);
						db.close();
						bSuccess = true;
						// Tells the starting activity that the trip's payment changed.
						setResult(Activity.RESULT_OK);
						showUpdatedDlg();
					} else {
						errorMsg = data.getErrorMsg();			
					}
				}
				// On any failure the progress dialog is removed before the error dialog appears.
				// An unsuccessful body supplies the server's message; a null or non-200 response
				// falls back to the generic text.
				if (!bSuccess) {
					_dlgProgress.dismiss();
					_dlgProgress = null;
					if (errorMsg == null) {
						errorMsg = "An error occurred during the update process. Please try again later.";
					}
					showOkDlg("Update Payment Method Failed", errorMsg);
				}
			} catch (Exception e) {
				Common.logError(e, "PaymentActivity.WebServiceTask.onPostExecute");
			}
		}
	}
}
