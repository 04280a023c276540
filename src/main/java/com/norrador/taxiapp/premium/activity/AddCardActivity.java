/*
 * Collects a credit card during signup, turns it into a payment nonce through the Braintree SDK,
 * and registers it with the app's web service before storing a summary locally. The Done path runs
 * verifyInput, opens a progress dialog, then calls Card.tokenize. The SDK answers through
 * onPaymentMethodNonceCreated or onError, and a nonce starts WebServiceTask, which adds the
 * payment method and updates the customer in the background. Its onPostExecute then saves the card
 * and user profile on the main thread. The RegistrationData in _data is shared by all these steps:
 * it is filled from the form and carried back to the caller on cancel.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CreditCardNbrValidator;
import com.norrador.taxiapp.premium.custom.CustomEditText;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.HttpsResponse;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.BraintreeHelper;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

public class AddCardActivity extends NewBaseActivity
	implements View.OnClickListener,
				TextView.OnEditorActionListener,
				CustomEditText.OnBackPressedListener,
				OnDialogActionListener,
				PaymentMethodNonceCreatedListener,
				BraintreeErrorListener
{
	/**
	 * Identifies the progress dialog, so onDialogAction can tell its callbacks apart.
	 */
	private static final int DLG_ID_PROGRESS_SEND = 1;

	/**
	 * Null when BraintreeHelper could not supply a fragment, in which case doDone tries
	 * setupBraintree again before giving up. This activity is added as its listener, so tokenize
	 * results arrive here.
	 */
	private BraintreeFragment _btFragment;
	
	/**
	 * Signup data from the regdata extra. verifyInput copies the form into it, the SDK callback
	 * adds the nonce and device data, and the web service task reads it on a background thread.
	 */
	protected RegistrationData _data;
	
	private CustomEditText _txtCCNbr, _txtExp, _txtCVV, _txtZip;
	protected CustomEditText _txtNickname;
	
	/**
	 * Set while an add-card attempt is in flight; error paths dismiss it and set it back to null.
	 */
	protected DlgCustomProgress _dlgProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_add_card);
			// The caller must pass this extra, because _data is used without a null check below.
			_data = getIntent().getParcelableExtra("com.norrador.taxiapp.regdata");
			
			CustomEditText txt = (CustomEditText)findViewById(R.id.txtName);
			_txtCCNbr = (CustomEditText)findViewById(R.id.txtCardNbr);
			_txtExp = (CustomEditText)findViewById(R.id.txtExpDate);
			_txtCVV = (CustomEditText)findViewById(R.id.txtCVV);
			_txtZip = (CustomEditText)findViewById(R.id.txtZip);
			_txtNickname = (CustomEditText)findViewById(R.id.txtNickname);

			_txtCCNbr.requestFocus();

			// The cardholder name is taken from the full signup name and only displayed;
			// verifyInput does not read txtName back.
			_data.setCCName(_data.getFullName());
			txt.setText(_data.getCCName());
			findViewById(R.id.btnSkip).setOnClickListener(this);
			findViewById(R.id.btnDone).setOnClickListener(this);
			findViewById(R.id.imgBtnCamera).setOnClickListener(this);
			
			_txtCCNbr.setOnEditorActionListener(this);
			_txtExp.setOnEditorActionListener(this);
			_txtCVV.setOnEditorActionListener(this);
			_txtZip.setOnEditorActionListener(this);
			_txtNickname.setOnEditorActionListener(this);
			_txtCCNbr.addTextChangedListener(new CreditCardNbrValidator());
			// keep the expiration date in MM/YY form while typing
			_txtExp.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit made to s here fires this watcher again, so the cases below act
					// one step at a time. A leading slash is removed, and a first digit above 1
					// becomes a padded month: typing 5 gives 05.
					switch (s.length())
					{
						case 1:
							if (s.charAt(0) == '/')
							{
								s.delete(0, 1);
							}
							else if (s.charAt(0) > '1')
							{
								s.insert(0, "0");
							}
							break;
						case 2:
							// A one-digit month followed by a slash is padded, so 1/ becomes 01/.
							// Both 0/ and 00 lose their second character, since neither starts a
							// valid month.
							if (s.charAt(0) != '0' && s.charAt(1) == '/')
							{
								s.insert(0, "0");
							}
							else if (s.charAt(0) == '0' && s.charAt(1) == '/')
							{
								s.delete(1, 2);
							}
							else if (s.charAt(0) == '0' && s.charAt(1) == '0')
							{
								s.delete(1, 2);
							}
							break;
						// A third digit gets a slash inserted before it, so 052 becomes 05/2. Four
						// characters without a slash, as from pasting 0525, become 05/25.
						case 3:
							if (!s.toString().contains("/"))
							{
								if (Character.isDigit(s.charAt(2)))
								{
									s.insert(2,  "/");
								}
							}
							break;
						case 4:
							if (!s.toString().contains("/"))
							{
								s.insert(2, "/");
							}
							break;
					}
					// A slash anywhere but index 2 is deleted. When the slash sits at index 2, the
					// next slash after it is deleted instead, so 05//2 becomes 05/2.
					String temp = s.toString();
					int i = temp.indexOf('/');
					if (i >= 0)
					{
						if (i == 2)
						{
							i = temp.indexOf('/', 3);
						}
						if (i != -1)
						{
							s.delete(i, i + 1);
						}
					}
				}
			});
			// If this fails, _btFragment stays null and doDone retries it.
			setupBraintree();
		} catch (Exception e) {
			Common.logError(e, "AddCardActivity.onCreate");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		fb_setScreenName("SignupAddCard");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Returns _data with RESULT_CANCELED so the previous screen keeps what was entered;
	 * AskAddCardActivity forwards this result to its own caller.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent();
        intent.putExtra("com.norrador.taxiapp.regdata", _data);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			// Skip completes signup without a card and reports RESULT_OK.
			case R.id.btnSkip:
				fb_logButtonEvent("SignupAddCard.Skip");
				doSave();
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.btnDone:
				doDone();
			case R.id.imgBtnCamera:
				startScan();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Next or Done moves focus through the fields in form order, and from the nickname field
		// it submits. Returning true stops the keyboard from handling the action itself; other
		// actions return false.
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
		{
			switch (v.getId())
			{
				case R.id.txtCardNbr:
					_txtExp.requestFocus();
					return true;
				case R.id.txtExpDate:
					_txtCVV.requestFocus();
					return true;
				case R.id.txtCVV:
					_txtZip.requestFocus();
					return true;
				case R.id.txtZip:
					_txtNickname.requestFocus();
					return true;
				case R.id.txtNickname:
					doDone();
					return true;
			}
		}
		return false;
	}

	/**
	 * Back pressed while a CustomEditText has focus cancels the same way as onBackPressed.
	 */
	@Override
	public void editTextBackPressed()
	{
		Intent intent = new Intent();
        intent.putExtra("com.norrador.taxiapp.regdata", _data);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * ACTION_OK from the progress dialog closes the screen with RESULT_OK; any other action only
	 * drops the dialog reference.
	 */
	@Override
	public void onDialogAction(int id, int action, int option)
	{
		switch (id)
		{
			case DLG_ID_PROGRESS_SEND:
				if (action == ACTION_OK)
				{
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					_dlgProgress = null;
				}
				break;
		}
	}

	/**
	 * Called by the SDK after a successful tokenize. The nonce and the device data collected from
	 * the fragment are stored in _data before the web service task reads them on its background
	 * thread.
	 */
	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
		// Communicate the nonce to your servers
		_data.setPaymentNonce(paymentMethodNonce.getNonce());
		_data.setDeviceData(DataCollector.collectDeviceData(_btFragment));
		new WebServiceTask().execute((Void)null);
	}

	/**
	 * Handles both SDK errors and exceptions thrown while starting tokenization. The progress
	 * dialog is dismissed first. An ErrorWithResponse carries a message for the user; anything
	 * else gets a generic connection message.
	 */
	@Override
	public void onError(Exception error)
	{
		Common.logError(error, "AddCardActivity.onError");
		fb_logButtonEvent("SignupAddCard.Done.Error.Braintree_nonce");
		if (_dlgProgress != null)
		{
			_dlgProgress.dismiss();
			_dlgProgress = null;
		}
		if (error instanceof ErrorWithResponse)
		{
			showOkDlg("Add Card Failed", error.getMessage());
		}
		else
		{
			showOkDlg("Add Card Failed", "There was a problem connecting to processing server, please try again");
		}
	}

	/**
	 * Does nothing unless verifyInput passes. The dialog cannot be cancelled, so the screen waits
	 * until onPaymentMethodNonceCreated or onError ends it.
	 */
	private void doDone()
	{
		if (verifyInput())
		{
			if (_btFragment == null)
			{
				setupBraintree();
				if (_btFragment == null)
				{
					fb_logButtonEvent("SignupAddCard.Done.Error.Braintree_SDK");
					showOkDlg("Add Card", "Unable to add a credit card. Third party library not initializing.");
					return;
				}
			}
			_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SEND, false);
			_dlgProgress.setMessage("Adding Credit Card...");
			_dlgProgress.setCancelable(false);
			_dlgProgress.show(getFragmentManager(), "dlg_progress");
			getPaymentNonce();
		}
	}	
	
	/**
	 * Fills the stored user profile from _data, marks signup complete and persists it through
	 * saveUserInfo; used by Skip and after a card is added.
	 */
	protected void doSave()
	{
		_user.setUserFirstName(_data.getFirstName());
		_user.setUserLastName(_data.getLastName());
		_user.setUserEmail(_data.getEmail());
		_user.setUserPhone(_data.getPhone());
		_user.setProfileEntered(true);

		_user.setPhoneVerified(true);
		_user.setDevicePhoneVerified(_data.isDevicePhoneNbrSet());
		_user.setSignupComplete(true);
		
		saveUserInfo();
	}
	
	private void startScan()
	{
	}

	/**
	 * Copies each field into _data even when it is invalid. Checking continues after a failure so
	 * every empty field gets a red hint; only an expiry that fails to parse returns early.
	 */
	private boolean verifyInput()
	{
		boolean bValid = true;
		
		String temp = _txtCCNbr.getText().toString().trim();
		_data.setCCNumber(temp);
		if (temp.length() == 0)
		{
			_txtCCNbr.setText("");
			_txtCCNbr.setHintTextColor(Color.RED);
			bValid = false;
		}
		else
		{
			// The stored number has all spaces removed, so 4111 1111 becomes 41111111.
			_data.setCCNumber(temp.replace(" ",  ""));
		}
		
		_data.setCCExpDate(_txtExp.getText().toString());
		if (_data.getCCExpDate().length() == 0)
		{
			_txtExp.setHintTextColor(Color.RED);
			bValid = false;
		}

		_data.setCCCVV(_txtCVV.getText().toString());
		if (_data.getCCCVV().length() == 0)
		{
			_txtCVV.setHintTextColor(Color.RED);
			bValid = false;
		}

		_data.setZipCode(_txtZip.getText().toString());
		if (_data.getZipCode().length() == 0)
		{
			_txtZip.setHintTextColor(Color.RED);
			bValid = false;
		}
		
		// verify the expiration date
		temp = _data.getCCExpDate();
		if (temp.length() > 0)
		{
			// The expiry must be MM/YY with the slash at index 2; the year is whatever follows the
			// slash.
			if (temp.indexOf('/') != 2)
			{
				showOkDlg(R.string.dlg_title_add_card_failed, R.string.dlg_msg_bad_cc_exp_date);
				bValid = false;
			}
			else
			{
				int nMonth, nYear;
				try
				{
					nMonth = Integer.parseInt(temp.substring(0, 2));
					nYear = Integer.parseInt(temp.substring(3));
				}
				catch (Exception e)
				{
					showOkDlg(R.string.dlg_title_add_card_failed, R.string.dlg_msg_bad_cc_exp_date);
					return false;
				}
				
				if (nMonth < 1 || nMonth > 12)
				{
					showOkDlg(R.string.dlg_title_add_card_failed, R.string.dlg_msg_bad_cc_exp_month);
					bValid = false;
				}
				else
				{
					Calendar cal = Calendar.getInstance();
					int nCurrentMonth = cal.get(Calendar.MONTH) + 1;
					// Years are compared as two digits. With nCurrentYear 30 and nCurrentMonth 4,
					// 03/30 is expired, while 04/30 and 01/31 pass.
					int nCurrentYear = cal.get(Calendar.YEAR) - 2000;
					if (nYear < nCurrentYear || (nYear == nCurrentYear && nMonth < nCurrentMonth))
					{
						showOkDlg(R.string.dlg_title_add_card_failed, R.string.dlg_msg_card_expired);
						bValid = false;
					}
				}
			}
		}
		
		return bValid;
	}

    private void getPaymentNonce()
    {
		try
		{
			// Builds the card from values verifyInput already stored in _data. The result arrives
			// later through the fragment's listeners, not from this call.
			CardBuilder cb = new CardBuilder();
			cb.cardholderName(_data.getCCName());
			cb.cardNumber(_data.getCCNumber());
			cb.expirationDate(_data.getCCExpDate());
			cb.cvv(_data.getCCCVV());
			cb.postalCode(_data.getZipCode());
			Card.tokenize(_btFragment, cb);
		}
		catch (Exception e)
		{
			onError(e);
		}
    	
    }
    
    private void setupBraintree()
    {
    	// Registers this activity for nonce and error callbacks only when a fragment was obtained.
    	_btFragment = BraintreeHelper.getFragment(this);
    	if (_btFragment != null)
    	{
    		_btFragment.addListener(this);
    	}
    }

	/**
	 * Runs the server side of adding a card. A null result means the calls threw before returning,
	 * a result with getSuccess false is shown as a rejection, and a success carries the customer
	 * and payment ids that onPostExecute stores.
	 */
	private class WebServiceTask extends AsyncTask<Void, Void, HttpsResponse>
	{
		@Override
		protected HttpsResponse doInBackground(Void ... params)
		{
			HttpsResponse resp = null;
			boolean bFailed = false;
			String errMsg = "";
			
			try
			{
				WSHelper ws = WSHelper.getInstance();
				resp = ws.addPaymentMethod(_data);
				// A rejected addPaymentMethod result is returned unchanged; only a success goes on
				// to update the customer record.
				if (resp.getSuccess())
				{
					_data.setCustId(resp.getCustomerId());
					_data.setInstallId(_user.getInstallId());
					WebResponse wr = ws.updateCustomer(_data, getApplicationContext());
					// Any outcome other than an HTTP 200 whose body reports success counts as a
					// failure.
					if (wr != null && wr.getRespStatus() == HttpsURLConnection.HTTP_OK)
					{
						WSGenericRespData respData = WSGenericRespData.parseData(wr.getRespData());
						if (!respData.isSuccess())
						{
							bFailed = true;
							errMsg = respData.getErrorMsg();
						}
					}
					else if (wr != null && wr.isTimedOut())
					{
						bFailed = true;
						errMsg = wr.getRespDescription();
					}
					else
					{
						bFailed = true;
						errMsg = "An error occurred during add card process. Please try again later.";
					}
					// A failed update deletes the customer just created, so the card does not
					// remain on the server, and the response becomes a failure carrying errMsg.
					if (bFailed)
					{
						fb_logButtonEvent("SignupAddCard.Done.Error.Update_Customer");
						ws.deleteCustomer(resp.getCustomerId());
						resp.setSuccess(false);
						resp.setErrorMsg(errMsg);
					}
				}
			}
			catch (Exception e)
			{
				// A thrown exception returns null if addPaymentMethod threw; a card already added
				// is undone as a failed customer update is.
				Common.logError(e, "AddCardActivity.WebServiceTask.doInBackground");
				if (resp != null && resp.getSuccess())
				{
					WSHelper.getInstance().deleteCustomer(resp.getCustomerId());
					resp.setSuccess(false);
					resp.setErrorMsg("An error occurred during add card process. Please try again later.");
				}
			}
			return resp;
		}
		
		@Override
		protected void onPostExecute(HttpsResponse resp)
		{
			DBCCInfo card;
			DBAdapter db;

			try
			{
				// Runs on the main thread. On success the card is saved locally, the user gets the
				// customer id and default payment, and the dialog shows a checkmark and hides
				// itself after 2000 ms.
				if (resp != null && resp.getSuccess())
				{
					// add the card to local DB
					card = new DBCCInfo();
					card.Token = resp.getPaymentId();
					card.CCName = _data.getCCName();
					card.CCNbr = resp.getCardNbr();
					// Keeps only the last five characters of the returned card number, so a
					// 16-character value keeps characters 12 through 16.
					if (card.CCNbr.length() > 5)
					{
						card.CCNbr = card.CCNbr.substring(card.CCNbr.length() - 5);
					}
					card.CCType = resp.getCardType();
					card.CCExp = _data.getCCExpDate();
					card.NickName = _txtNickname.getText().toString().trim();

					_user.setCustomerId(resp.getCustomerId());
					_user.setDefaultPayment(card.Token);
					
					db = DBAdapter.getInstance(getApplicationContext());
					db.open();
					db.addCard(card);

					doSave();

					fb_logButtonEvent("SignupAddCard.Done.Success");
					_dlgProgress.updateMessage("Card Added");
					_dlgProgress.showCheckmark();
					_dlgProgress.autoHideAfterTimeout(2000);
				}
				else
				{
					_dlgProgress.dismiss();
					_dlgProgress = null;
					// A null response means the web service calls threw before producing a result,
					// so a generic message is shown.
					if (resp == null)
					{
						fb_logButtonEvent("SignupAddCard.Done.Error.Web_Service");
						showOkDlg("Add Card Failed", "An error occurred during add card process. Please try again later.");
					}
					else
					{
						fb_logButtonEvent("SignupAddCard.Done.Braintree_Reject");
						showOkDlg("Add Card Failed", resp.getErrorMsg());
					}
				}
			}
			catch (Exception e)
			{
				Common.logError(e, "AddCardActivityWebServiceTask.onPostExecute");
			}
		}
	}

}
