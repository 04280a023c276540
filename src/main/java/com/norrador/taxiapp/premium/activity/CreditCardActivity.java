/*
 * Lets the user add a credit card, or view an existing card, edit its nickname, make it the
 * default payment or delete it. onCreate picks a mode from the intent extra. With no card it shows
 * an editable form with an expiry auto-formatter and a Braintree fragment. With a card it shows
 * read-only fields. Adding runs verifyInput, which fills _data, then Card.tokenize; the Braintree
 * nonce callback starts WebServiceTask, whose onPostExecute writes the card to the local database.
 * Deleting goes through a confirm dialog, then the same task, then finishDeleteCard. _dlgProgress
 * is shared across these steps, and onDialogAction closes the activity when a progress dialog
 * reports back.
 */
package com.norrador.taxiapp.premium.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.norrador.taxiapp.premium.custom.CustomCheckBox;
import com.norrador.taxiapp.premium.custom.CustomEditText;
import com.norrador.taxiapp.premium.custom.CustomTextView;
import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.HttpsResponse;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.BraintreeHelper;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.Calendar;

public class CreditCardActivity extends NewBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
																	OnDialogActionListener,
																	PaymentMethodNonceCreatedListener,
																	BraintreeErrorListener
{

	// internal constants
	private static final int DLG_ID_PROGRESS_SAVE = 1;
	/**
	 * Dialog ids that are passed to each dialog and come back in onDialogAction; they must stay
	 * distinct because that switch dispatches on them alone.
	 */
	private static final int DLG_ID_PROGRESS_DELETE = 2;
	private static final int DLG_ID_SAVE_FAILED = 3;
	private static final int DLG_ID_CONFIRM_DELETE = 4;
	private static final int DLG_ID_CONTINUE_DELETE = 5;

	// protected data
	protected DBCCInfo _card;
	/**
	 * Holds the new card's fields, then the Braintree nonce and device data, and finally the
	 * user's identity fields, which doInBackground copies in just before posting.
	 */
	protected RegistrationData _data;
	/**
	 * The one progress dialog on screen, or null when none is shown; showSavedDlg reuses it so the
	 * "Saving" dialog turns into "Saved" instead of stacking a second one.
	 */
	protected DlgCustomProgress _dlgProgress;
	/**
	 * Stays null unless the default-payment checkbox was made visible in onCreate; a null value
	 * makes a newly added card the default in onPostExecute.
	 */
	protected CustomCheckBox _cbDefault;
	
	// private data
	private View _parent;
	private CustomEditText _txtNbr;
	private CustomEditText _txtExp;
	private CustomEditText _txtCVV;
	private CustomEditText _txtZip;
	private CustomEditText _txtNickname;
	/**
	 * Null until setupBraintree gets a fragment, which happens only in add mode; doSave retries
	 * the setup once if it is still null.
	 */
	private BraintreeFragment _btFragment;

    /**
     * Runs the registration upload on a plain Thread so the network call stays off the UI thread;
     * it is started only when the local card count reaches 1 after an add or 0 after a delete.
     */
    private Runnable _sendRegInfoTask = new Runnable()
    {
    	@Override
    	public void run()
    	{
    		WSHelper.getInstance().sendRegistrationInfo(getApplicationContext());
    	}
    };
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			setContentView(R.layout.activity_credit_card);

			// A null extra means add mode, and a non-null one means details mode; every later
			// branch keys off _card being null.
			_card = getIntent().getParcelableExtra("com.norrador.taxiapp.creditcard");

			// create the model that will hold the new info
			_data = new RegistrationData();
			// The cardholder name sent to Braintree comes from the user's name here, because
			// txtName is only ever written to and never read back.
			_data.setCCName(_user.getUserName());

			_dlgProgress = null;
			_cbDefault = null;

			_parent = findViewById(R.id.layoutParent);

			CustomEditText txtName = (CustomEditText)findViewById(R.id.txtName);
			_txtNbr = (CustomEditText)findViewById(R.id.txtCardNbr);
			_txtExp = (CustomEditText)findViewById(R.id.txtExpDate);
			_txtCVV = (CustomEditText)findViewById(R.id.txtCVV);
			_txtZip = (CustomEditText)findViewById(R.id.txtZip);
			_txtNickname = (CustomEditText)findViewById(R.id.txtNickname);

			findViewById(R.id.btnClose).setOnClickListener(this);
			findViewById(R.id.btnSave).setOnClickListener(this);

			if(_card == null)
			{
				txtName.setText(_data.getCCName());
				_txtNbr.requestFocus();
				_txtNbr.setOnEditorActionListener(this);
				_txtExp.setOnEditorActionListener(this);
				_txtCVV.setOnEditorActionListener(this);
				_txtZip.setOnEditorActionListener(this);
				findViewById(R.id.btnDelete).setVisibility(View.INVISIBLE);
				// Formats the expiry field as MM/YY while typing; edits made inside
				// afterTextChanged fire the watcher again, so each switch case sees the
				// already-corrected text.
				_txtNbr.addTextChangedListener(new CreditCardNbrValidator());
				_txtExp.addTextChangedListener(new TextWatcher()
				{
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					public void afterTextChanged(Editable s)
					{
						// Auto-format as user types, or removes, chars.
						int length = s.length();
						switch (length)
						{
							// A lone slash is dropped, and a first digit of 2–9 can only be a
							// one-digit month, so it is zero-padded: typing "5" gives "05".
							case 1:
								if(s.charAt(0) == '/')
									s.delete(0, 1);
								else if (s.charAt(0) > '1')
									s.insert(0, "0");
								break;

							// "1/" becomes "01/", "0/" loses its slash to give "0", and "00" is
							// cut back to "0", so the month never starts with two zeros.
							case 2:
								if ((s.charAt(0)) != '0' && s.charAt(1) == '/')
									s.insert(0, "0");
								else if ((s.charAt(0)) == '0' && s.charAt(1) == '/')
									s.delete(1, 2);
								else if ((s.charAt(0) == '0') && (s.charAt(1) == '0'))
									s.delete(1, 2);
								break;

							// The slash is added only once a third digit arrives, so "123" becomes
							// "12/3"; backspacing over the slash does not bring it back
							// immediately.
							case 3:
							{
								// Wait until third block has started,
								// then auto-insert / block delimiter.
								if (!s.toString().contains("/") && Character.isDigit(s.charAt(2)))
									s.insert(2, "/");
								break;
							}

							// Handles four digits without a slash, for example pasted "1225",
							// which becomes "12/25".
							case 4:
								if (!s.toString().contains("/"))
									s.insert(2, "/");
								break;
						}

						// now check for double slash (case where user presses '/')
						String temp = s.toString();
						int i = temp.indexOf('/');
						if (i >= 0)
						{
							int slashToDelete;
							
							if(i == 2)
								slashToDelete = temp.indexOf('/', 3);
							else
								slashToDelete = i;
							if (slashToDelete != -1)
							{
								s.delete(slashToDelete, slashToDelete + 1);
							}
						}
					}
				});

				// Braintree is only needed to tokenize a new card, so details mode never creates
				// the fragment.
				setupBraintree();
			}
			else
			{
				CustomTextView lbl = (CustomTextView)findViewById(R.id.lblTitle);
				lbl.setText(R.string.title_card_details);
				// make the card fields not editable and hide the CVV block
				_txtNbr.setEnabled(false);
				_txtExp.setEnabled(false);
				_txtZip.setEnabled(false);
				txtName.setText(_card.CCName);
				_txtNbr.setText(_card.CCNbr);
				_txtExp.setText(_card.CCExp);
				// In details mode the zip field displays the stored card type, since no zip code
				// is kept for saved cards.
				_txtZip.setText(_card.CCType);
				_txtNickname.setText(_card.NickName);

				// The CVV is never stored, so its block is hidden rather than shown empty.
				findViewById(R.id.layoutCVV).setVisibility(View.GONE);
				findViewById(R.id.btnDelete).setOnClickListener(this);
			}

			_txtNickname.setOnEditorActionListener(this);
			// The default-payment row appears only when the user already has a default and the
			// database holds at least one card or account. Otherwise _cbDefault stays null and a
			// new card becomes the default automatically.
			if (_user.getDefaultPayment().length() > 0 && hasPaymentMethod())
			{
				CustomTextView txt = (CustomTextView)findViewById(R.id.lblDefault);
				if (_card != null && (_card.Token.equals(_user.getDefaultPayment())))
				{
					txt.setText(R.string.txt_is_default_payment);
				}
				else
				{
					_cbDefault = (CustomCheckBox)findViewById(R.id.cbDefault);
					_cbDefault.setVisibility(View.VISIBLE);
					txt.setVisibility(View.INVISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "CreditCardActivity.onCreate");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		fb_setScreenName("CreditCard");
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnClose:
				finish();
				break;

			case R.id.btnDelete:
			{
				hideKeyboard();
				// Only asks for confirmation; the delete itself starts in onDialogAction when
				// DLG_ID_CONFIRM_DELETE returns ACTION_OK.
				DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_CONFIRM_DELETE, true);
				dlg.setTitle(R.string.dlg_title_delete_card);
				dlg.setMessage(R.string.dlg_msg_delete_card);
				dlg.setPositiveBtnText(R.string.btn_yes);
				dlg.show(getFragmentManager(), "dlg_confirm_delete");
				break;
			}

			case R.id.btnSave:
				doSave();
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Moves focus number → expiry → CVV → zip → nickname on Done or Next; returning true stops
		// the keyboard's default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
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
					// From the nickname field, add mode saves straight away, while details mode
					// only hides the keyboard, so changes there need the Save button.
					if (_card == null)
						doSave();
					else
						hideKeyboard();
					return true;
			}
		}

		return false;
	}

	@Override
	public void onDialogAction(int id, int action, int option)
	{
		// Any action reported by either progress dialog closes the activity. DLG_ID_SAVE_FAILED
		// falls through to default, so after a failed save the form stays open for a retry.
		switch (id)
		{
			case DLG_ID_PROGRESS_SAVE:
				finish();
				break;

			case DLG_ID_PROGRESS_DELETE:
				finish();
				break;

			case DLG_ID_CONFIRM_DELETE:
				if (action == ACTION_OK)
					doDelete();
				break;

			// The user chose to remove the card locally even though the server delete failed.
			case DLG_ID_CONTINUE_DELETE:
				if (action == ACTION_OK)
				{
					fb_logButtonEvent("CreditCard.Delete_Card.Forced");
					finishDeleteCard();
					finish();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce)
	{
		// Braintree calls this after Card.tokenize succeeds; the non-cancelable "Saving" dialog
		// from doSave is still showing, and WebServiceTask later replaces or dismisses it.
		_data.setPaymentNonce(paymentMethodNonce.getNonce());
		_data.setDeviceData(DataCollector.collectDeviceData(_btFragment));

		new WebServiceTask(WebServiceTask.WS_TASK_SAVE_CARD).execute((Void)null);
	}

	@Override
	public void onError(Exception error)
	{
		// Reached from Braintree and also from getPaymentNonce on a local exception; it dismisses
		// the saving dialog so the form can be edited again. Only an ErrorWithResponse has a
		// message worth showing, and any other error gets a generic connection message.
		fb_logButtonEvent("CreditCard.Add.Error.Braintree_nonce");

		Common.logError(error, "CreditCardActivity.onError");
		if(_dlgProgress != null)
		{
			_dlgProgress.dismiss();
			_dlgProgress = null;
		}

		if (error instanceof ErrorWithResponse)
			showOkDlg("Save Card Failed", error.getMessage());
		else
			showOkDlg("Save Card Failed", "There was a problem connecting to processing server, please try again");
	}

	/**
	 * Performs the database deletion of the card record
	 *
	 */
	protected void finishDeleteCard()
	{
		try
		{
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			// The local record is deleted first so that the getCreditCards list used for the
			// fallback default no longer contains it.
			db.deleteCard(_card.Token);
			// When the deleted card was the default, the default falls back to the first remaining
			// card, then to the first account found by the user's phone digits, and otherwise to
			// an empty string.
			if(_card.Token.equals(_user.getDefaultPayment()))
			{
				// need to reset the default payment method
				ArrayList<DBCCInfo> cards = db.getCreditCards();
				ArrayList<AccountInfo> accounts = db.getAccounts(Common.getDigits(_user.getUserPhone()));
				if(cards.size() > 0)
				{
					_user.setDefaultPayment(cards.get(0).Token);
				}
				else if(accounts.size() > 0)
				{
					_user.setDefaultPayment(accounts.get(0).getDefaultId());
				}
				else
				{
					_user.setDefaultPayment("");
				}
				
				db.updateUserInfo(_user);
			}

			// if this was the last card we want to update the card file on the server
			if(db.getCardCount() == 0)
			{
				// A card count of zero means the last card is gone, so the server's registration
				// record is refreshed.
				new Thread(_sendRegInfoTask).start();
			}
			// This close is skipped if an earlier step throws, because the catch only logs.
			db.close();
		}
		catch (Exception e)
		{
			Common.logError(e, "CreditCardActivity.finishDeleteCard");
		}
	}

	protected void showSavedDlg()
	{
		// In details mode no dialog exists yet, so one is created; in add mode the "Saving" dialog
		// is updated in place. Both auto-hide after 2000 ms and report DLG_ID_PROGRESS_SAVE, which
		// finishes the activity.
		if(_dlgProgress == null)
		{
			_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SAVE, true);
			_dlgProgress.setMessage("Saved");
			_dlgProgress.show(getFragmentManager(), "dlg_progress_saved");
		}
		else
		{
			_dlgProgress.updateMessage("Saved");
			_dlgProgress.showCheckmark();
		}
		_dlgProgress.autoHideAfterTimeout(2000);
	}
	
	// private methods

	/**
	 * Deletes the selected card from the server in the background.
	 *
	 */
	private void doDelete()
	{
		// deleting a card requires calling a web service which has to happen in the background
		new WebServiceTask(WebServiceTask.WS_TASK_DELETE_CARD).execute((Void)null);
	}

	/**
	 * Saves the details.  A new card is tokenized and sent to the web service in the background.
	 *
	 */
	private void doSave()
	{
		// For an existing card only the nickname and the default flag can change, and both are
		// written to the local database alone.
		if (_card != null)
		{
			// updating existing card, just need to update database, no web service required
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();

			if (_cbDefault != null && _cbDefault.isChecked())
			{
				_user.setDefaultPayment(_card.Token);
				db.updateUserInfo(_user);
			}
			
			_card.NickName = _txtNickname.getText().toString().trim();
			db.updateCardInfo(_card);

			db.close();

			showSavedDlg();
		}
		else if (verifyInput())
		{
			// adding a new card, need to call the server in the background
			if(_btFragment == null)
			{
				// Retries the Braintree setup once here in case it returned null during onCreate.
				setupBraintree();
				if (_btFragment == null)
				{

					fb_logButtonEvent("CreditCard.Add.Error.Braintree_SDK");

					showOkDlg("Save Card", "Unable to add a credit card. Third party library not initializing.");
					return;
				}
			}

			// Non-cancelable, so the user cannot act until either onPaymentMethodNonceCreated or
			// onError resolves the request.
			_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SAVE, false);
			_dlgProgress.setMessage("Saving Credit Card...");
			_dlgProgress.setCancelable(false);
			_dlgProgress.show(getFragmentManager(), "dlg_progress_save_card");

			// Tokenizing is asynchronous; the result arrives later through the listener registered
			// in setupBraintree.
			getPaymentNonce();
		}
	}

	private void getPaymentNonce()
	{
		try
		{
			// Builds the card from the values verifyInput stored in _data: the number without
			// spaces and the expiry as typed, in "MM/YY" form.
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

	private boolean hasPaymentMethod()
	{
		boolean bReturn = false;
		try
		{
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			// Returns true if the database holds at least one card or account; a database
			// exception leaves the result false.
			if (db.getCardCount() > 0 || db.getAccountCount() > 0)
				bReturn = true;
			db.close();
		}
		catch (Exception e)
		{
			Common.logError(e, "CreditCardActivity.hasPaymentMethod");
		}

		return bReturn;
	}

	/**
	 * Hides the virtual keyboard if visible
	 */
	private void hideKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			// The window token comes from the root layout, so this works whichever field currently
			// has focus.
			imm.hideSoftInputFromWindow(_parent.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			Common.logError(e, "CreditCardActivity.hideKeyboard");
		}
	}

	private void setupBraintree()
	{
		// getFragment may return null; adding this activity as a listener routes both the nonce
		// and the error callbacks here.
		_btFragment = BraintreeHelper.getFragment(this);
		if(_btFragment != null)
		{
			_btFragment.addListener(this);
		}
	}

	/**
	 * Verifies the user entered information.
	 * <p>
	 *  Note: does not validate the name.
	 * </p>
	 * @return true if the input appears valid.
	 */
	private boolean verifyInput()
	{
		// Checks every field before returning, so all empty fields turn their hints red at once.
		// The expiry needs a slash at index 2, a month from 1 to 12, and a two-digit year compared
		// with the current year minus 2000. In March 2025, "02/25" gives year 25, equal to 25, and
		// month 2 < 3, so it is expired; "03/25" passes.
		boolean bValid = true;
		String temp = _txtNbr.getText().toString().trim();
		_data.setCCNumber(temp);
		if (temp.length() == 0)
		{
			// Clearing the whitespace-only text makes the red hint visible.
			_txtNbr.setText("");
			_txtNbr.setHintTextColor(Color.RED);
			bValid = false;
		}
		else
		{
			// need to remove spaces from card # (added to improve readability for user)
			_data.setCCNumber(temp.replace(" ", ""));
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

		int month;
		int year;
		temp = _data.getCCExpDate();
		// An empty expiry also fails this check, so the date dialog appears alongside the red
		// hint.
		if (temp.indexOf('/') != 2)
		{
			showOkDlg(R.string.dlg_title_save_card, R.string.dlg_msg_bad_cc_exp_date);
			bValid = false;
		}
		else
		{
			try
			{
				month = Integer.parseInt(temp.substring(0, 2));
				year = Integer.parseInt(temp.substring(3));
			}
			catch (Exception e)
			{
				showOkDlg(R.string.dlg_title_save_card, R.string.dlg_msg_bad_cc_exp_date);
				// A non-numeric month or year ends validation at once, unlike the other checks,
				// which only clear bValid.
				return false;
			}

			if (month < 1 || month > 12)
			{
				showOkDlg(R.string.dlg_title_save_card, R.string.dlg_msg_bad_cc_exp_month);
				bValid = false;
			}
			else
			{
				Calendar cal = Calendar.getInstance();
				int currentMonth = cal.get(Calendar.MONTH) + 1;
				int currentYear = cal.get(Calendar.YEAR) - 2000;
				// year can be after the current year (for all months), or it can be the current year with a month after the current month
				if (year < currentYear)
				{
					showOkDlg(R.string.dlg_title_save_card, R.string.dlg_msg_card_expired);
					bValid = false;
				}
				else if(year == currentYear && month < currentMonth)
				{
					showOkDlg(R.string.dlg_title_save_card, R.string.dlg_msg_card_expired);
					bValid = false;
				}
			}
		}

		return bValid;
	}

	// private classes
	private class WebServiceTask extends AsyncTask<Void, Void, HttpsResponse>
	{
		/**
		 * Chooses what doInBackground calls and how onPostExecute treats its result.
		 */
		private static final int WS_TASK_SAVE_CARD = 1;
		private static final int WS_TASK_DELETE_CARD = 2;

		private final int _task;

		public WebServiceTask(int task)
		{
			_task = task;
		}

		@Override
		protected void onPreExecute()
		{
			// Only delete shows a dialog here; for a save, doSave already put up the "Saving"
			// dialog before tokenizing.
			switch(_task)
			{
				case WS_TASK_DELETE_CARD:
					_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_DELETE, false);
					_dlgProgress.setMessage("Deleting Card...");
					_dlgProgress.setCancelable(false);
					_dlgProgress.show(getFragmentManager(), "dlg_progress_delete_card");
					break;

				default:
					break;
			}
			
		}

		@Override
		protected HttpsResponse doInBackground(Void... params)
		{
			// Stays null if the call throws, and onPostExecute treats null as a failure.
			HttpsResponse resp = null;
			try
			{
				WSHelper ws = WSHelper.getInstance();
				if(_task == WS_TASK_DELETE_CARD)
				{
					resp = ws.deletePaymentMethod(_card.Token);
				}
				else if(_task == WS_TASK_SAVE_CARD)
				{
					_data.setUserId(_user.getCustomerId());
					_data.setFirstName(_user.getUserFirstName());
					_data.setLastName(_user.getUserLastName());
					_data.setEmail(_user.getUserEmail());
					_data.setPhone(_user.getUserPhone());
					resp = ws.addPaymentMethod(_data);
				}
			}
			catch (Exception e)
			{
				Common.logError(e, "CreditCardActivity.doInBackground");
			}
			return resp;
		}

		@Override
		protected void onPostExecute(HttpsResponse resp)
		{
			try
			{
				boolean bUpdateUser = false;
				// Only a non-null response that reports success counts as done; anything else goes
				// to the failure branch below.
				if (resp != null && resp.getSuccess())
				{
					if(_task == WS_TASK_DELETE_CARD)
					{
						fb_logButtonEvent("CreditCard.Delete_Card.Success");

						// "Deleted" auto-hides after 2 seconds and reports DLG_ID_PROGRESS_DELETE,
						// which finishes the activity once the local delete below has run.
						_dlgProgress.updateMessage("Deleted");
						_dlgProgress.showCheckmark();
						_dlgProgress.autoHideAfterTimeout(2000);
						finishDeleteCard();
					}
					else if(_task == WS_TASK_SAVE_CARD)
					{
						fb_logButtonEvent("CreditCard.Add.Success");

						_card = new DBCCInfo();
						_card.Token = resp.getPaymentId();

						_card.CCName = _data.getCCName();
						_card.CCNbr = resp.getCardNbr();
						// Keeps only the last five characters of the server's card number for
						// display; for example, a 16-character value keeps its final 5.
						if (_card.CCNbr.length() > 5)
							_card.CCNbr = _card.CCNbr.substring(_card.CCNbr.length() - 5);
						_card.CCType = resp.getCardType();
						_card.CCExp = _data.getCCExpDate();
						_card.NickName = _txtNickname.getText().toString().trim();
						// The first successful card gives a user without a customer id the id the
						// server returned.
						if (_user.getCustomerId().length() == 0)
						{
							_user.setCustomerId(resp.getCustomerId());
							bUpdateUser = true;
						}

						// A new card becomes the default when no checkbox was shown, meaning the
						// user had no usable default before, or when the user ticked it.
						if(_cbDefault == null || _cbDefault.isChecked())
						{
							_user.setDefaultPayment(_card.Token);
							bUpdateUser = true;
						}
						
						DBAdapter db = DBAdapter.getInstance(getApplicationContext());
						db.open();
						db.addCard(_card);
						if (bUpdateUser)
						{
							db.updateUserInfo(_user);
						}

						// if this is the first card update web service with the card file
						if(db.getCardCount() == 1)
							new Thread(_sendRegInfoTask).start();

						db.close();
						
						showSavedDlg();
					}
				}
				else
				{
					// On any failure the progress dialog is dismissed before the error dialog so
					// the two do not overlap.
					if(_dlgProgress != null)
					{
						_dlgProgress.dismiss();
						_dlgProgress = null;
					}

					if(_task == WS_TASK_DELETE_CARD)
					{
						fb_logButtonEvent("CreditCard.Delete_Card.Failed");

						// Yes deletes only the local record; No closes the dialog and leaves the
						// card in place so the delete can be tried again.
						DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_CONTINUE_DELETE, true);
						dlg.setMessage("Failed to delete the credit card from processing server. Do you wish to continue and delete the card from your phone? Click NO if you would like to try deleting again.");
						dlg.setTitle("Delete Card");
						dlg.setPositiveBtnText(R.string.btn_yes);
						dlg.setCancelBtnText(R.string.btn_no);
						dlg.show(getFragmentManager(), "dlg_continue_delete");
					}
					else if(_task == WS_TASK_SAVE_CARD)
					{
						DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_SAVE_FAILED, false);
						// A null response means the call threw or returned nothing, so a generic
						// message is shown; otherwise the server's own rejection text is shown.
						if(resp == null)
						{

							fb_logButtonEvent("CreditCard.Add.Error.Web_Service");

							dlg.setMessage("An error occured while trying to save the card.  Please try again.");
						}
						else
						{

							fb_logButtonEvent("CreditCard.Add.Error.Braintree_Reject");

							dlg.setMessage(resp.getErrorMsg());
						}
						dlg.setTitle("Save Card");
						dlg.show(getFragmentManager(), "dlg_save_failed");
					}
				}
			}
			catch (Exception e)
			{
				Common.logError(e, "CreditCardActivity.WebServiceTask.onPostExecute");
			}
		}
	}
}
