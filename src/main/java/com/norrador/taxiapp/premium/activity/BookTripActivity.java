/*
 * Runs the ride-request form. It builds a BookTripData either from the user profile plus an
 * optional address, or from a stored trip being repeated, and shows it in rows the user can tap.
 * The user edits fields, picks a payment method, picks a car type from a pricing matrix and picks
 * a drop address. Touch handling, dialog callbacks and activity results each change _tripData and
 * then call updateView, which posts _updateViewTask to redraw the form. Server calls run in the
 * inner WebServiceTask, and performNextTask starts queued requests one at a time, each
 * onPostExecute calling it again while _bDoNextTask is set. Booking flows through doReqeustRide, a
 * reservation request, handleReservation and saveNewTrip, and completeReservation then hands the
 * trip number back to the caller.
 */
package com.norrador.taxiapp.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.BookTripData;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.FareEstimate;
import com.norrador.taxiapp.premium.data.FleetData;
import com.norrador.taxiapp.premium.data.LocationInfo;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.MenuObj;
import com.norrador.taxiapp.premium.data.PricingData;
import com.norrador.taxiapp.premium.data.SearchResults;
import com.norrador.taxiapp.premium.data.TipData;
import com.norrador.taxiapp.premium.data.TripData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgDateTimePicker;
import com.norrador.taxiapp.premium.dialog.DlgEnterInfoWizard;
import com.norrador.taxiapp.premium.dialog.DlgEnterText;
import com.norrador.taxiapp.premium.dialog.DlgListView;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.DlgSetDatetime;
import com.norrador.taxiapp.premium.dialog.OnDateTimeSetListener;
import com.norrador.taxiapp.premium.dialog.OnEnterInfoWizardDoneListener;
import com.norrador.taxiapp.premium.dialog.OnInputDialogDoneListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.MyLocation;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the text, date-time and info-wizard dialogs and of the
 * payment radio group, so every dialog result and payment change comes back to this instance.
 * onTouch and onClick come from BaseActivity and are overridden below, with unhandled views passed
 * to super.
 */
public class BookTripActivity extends BaseActivity implements OnInputDialogDoneListener, OnDateTimeSetListener, RadioGroup.OnCheckedChangeListener, OnEnterInfoWizardDoneListener {
	/**
	 * Ids passed to each dialog's getInstance and handed back to onDialogAction, onInputDialogDone
	 * or enterInfoWizardDone, where a switch routes them. A value shared by two dialogs would send
	 * both results down the same case, and ids not matched here fall through to BaseActivity in
	 * onDialogAction.
	 */
	private static final int DLG_ID_PROGRESS = 1;
	private static final int DLG_ID_NAME = 2;
	private static final int DLG_ID_PHONE = 3;
	private static final int DLG_ID_DATE_CHOICE = 4;
	private static final int DLG_ID_NOTES = 5;
	private static final int DLG_ID_NBR_PAX = 6;
	private static final int DLG_ID_SET_DATE_TIME = 7;
	private static final int DLG_ID_SUCCESS = 8;
	private static final int DLG_ID_FAILURE = 9;
	private static final int DLG_ID_TRIP_QUESTION = 10;
	private static final int DLG_ID_BOOKING_FEE = 11;
	private static final int DLG_ID_LOC_CODE = 12;
	private static final int DLG_ID_NO_MERCHANT = 13;
	private static final int DLG_ID_NO_FLEET = 14;
	private static final int DLG_ID_NO_CAR_TYPE_BOOK_IT = 15;
	private static final int DLG_ID_NO_CAR_TYPE_ESTIMATE = 16;
	private static final int DLG_ID_FAILURE_WITH_QUESTION = 17;
	private static final int DLG_ID_NBR_WC = 18;
	private static final int DLG_ID_CHOOSE_CARD = 19;
	private static final int DLG_ID_CHOOSE_ACCOUNT = 20;
	private static final int DLG_ID_ACCOUNT_QUESTIONS = 21;
	private static final int DLG_ID_CHECK_SERVICE_FAILED = 22;
	private static final int DLG_ID_WS_TIMED_OUT = 23;
	private static final int DLG_ID_PROGRESS_RESERVATION = 24;
	/**
	 * Menu item id matched in handleMenuClicked to open the location code prompt.
	 */
	private static final int MENU_ID_LOC_CODE = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult to tell a pickup, drop
	 * or promo result apart.
	 */
	private static final int REQUEST_CODE_PICKUP = 1;
	private static final int REQUEST_CODE_DROP = 2;
	private static final int REQUEST_CODE_PROMO_CODE = 3;
	/**
	 * Applied with String.format in updateFareEst. In a locale using a dot, 3.456 miles shows as
	 * "3.46 miles" and a time of 12.34 as "12.3 minutes if no traffic delays".
	 */
	private static final String FORMAT_EST_MILES = "%.2f miles";
	private static final String FORMAT_EST_TIME = "%.1f minutes if no traffic delays";
	/**
	 * Value columns of the tappable rows, found in onCreate and written only by _updateViewTask
	 * and updateFareEst.
	 */
	private TextView _txtName;
	private TextView _txtPhone;
	private TextView _txtPUAddr;
	private TextView _txtPUAddr2;
	private TextView _txtDestAddr;
	private TextView _txtDestAddr2;
	private TextView _txtWhen;
	private TextView _txtNotes;
	private TextView _txtNbrPax;
	/**
	 * Null unless the build is an ODO build; the view task checks it before writing.
	 */
	private TextView _txtNbrWC;
	/**
	 * Destination row label, which updateFareEst switches between the destination-and-estimate
	 * prompt and the plain destination label once a drop address exists.
	 */
	private TextView _lblDest;
	/**
	 * Fare estimate table, visible only while _tripData holds an estimate.
	 */
	private View _viewFareEstimate;
	
	/**
	 * Task id saved when a foreground request times out, so the Retry answer of the timeout dialog
	 * can start a new WebServiceTask of the same kind.
	 */
	protected int _lastWSTask;
	/**
	 * The trip being assembled. It is null before initInfo and again after completeReservation,
	 * and the view task draws nothing while it is null.
	 */
	protected BookTripData _tripData;
	/**
	 * Trip number from the launching intent. 0 builds a new trip from the user profile. A positive
	 * value loads that stored trip to repeat it, forces a service check and is the key
	 * updateZipCode writes to.
	 */
	private int _tripNbr;
	/**
	 * Parcel sent to MapActivity and PromoCodesActivity. It carries site, server IP, fleet id,
	 * display type, the estimate flag and any pending location id, and a pickup result replaces it
	 * with the map's copy.
	 */
	protected MapData _mapData;
	/**
	 * The ids of these three buttons are the values held in _selectedPayment and
	 * _prevSelectedPayment.
	 */
	private RadioButton _rbCab;
	private RadioButton _rbApp;
	private RadioButton _rbAccount;
	private RadioGroup _rbGroup;
	protected TextView _txtPromoCode;
	/**
	 * Location code sent with a reservation and used by the location lookup; empty means none. It
	 * is reset when a new pickup comes back from the map or a lookup finds nothing or fails.
	 */
	protected String _locCode;
	/**
	 * True while performNextTask has a chain of queued requests going. onPostExecute calls
	 * performNextTask again only while it is set and the request did not time out, and failures
	 * clear it to stop the chain.
	 */
	protected boolean _bDoNextTask;
	/**
	 * Recomputed by setPremiumStatus from the profile, phone verification and stored cards. It
	 * gates app payment, promo codes, the booking fee prompt and the merchant check.
	 */
	protected boolean _bPremium;
	/**
	 * Queued estimate request. It is set when a drop address comes back from a map opened by
	 * setDropAddr and is consumed by performNextTask.
	 */
	private boolean _bDoEstimate;
	/**
	 * Set when repeating a stored trip. Together with a now-trip, it makes completeReservation
	 * raise Common.SHOW_ACTIVE_TRIP.
	 */
	private boolean _bRepeatTrip;
	/**
	 * Set on each Book It press so doReqeustRide refreshes fleet data from the server once. It is
	 * cleared before the fetch, so the call made after the fleet response reaches the no-fleet
	 * dialog branch instead of fetching again.
	 */
	private boolean _bGetNewFleetInfo;
	/**
	 * Set once the user changes payment. After that, setPremiumStatus keeps the user's choice
	 * unless no button is checked.
	 */
	private boolean _bPaymentChanged;
	/**
	 * Queued service check for repeated trips. performNextTask clears it once a pickup zip code is
	 * known and the check is started.
	 */
	private boolean _bCheckService;
	/**
	 * Queued pricing fetch, set by setShowPricing while no matrix has been loaded.
	 */
	private boolean _bGetPricing;
	/**
	 * Car types from the pricing service. It is null until the first successful response, after
	 * which each response adds its rows to this list.
	 */
	protected ArrayList<PricingData> _pricingMatrix;
	/**
	 * Pressed background for ordinary rows: white darkened by 0.15.
	 */
	private int _colorSelected;
	/**
	 * Background of the chosen pricing row and of a pricing row being pressed.
	 */
	private int _colorCarSelected;
	/**
	 * Fleet record read from the local database by doReqeustRide. saveNewTrip takes the booking
	 * fee and the rating flag from it.
	 */
	private FleetData _fleet;
	/**
	 * The chosen pricing row, whose PricingData tag supplies the fleet id. It is null until the
	 * user or setDefaultPriceSelected picks one.
	 */
	protected TableRow _selectedRow;
	/**
	 * True only for TGI Select builds booking a TGI fleet. A car type must then be chosen, or
	 * accepted by default, before booking or estimating.
	 */
	private boolean _bShowPricing;
	/**
	 * Reloaded by every setPremiumStatus call. The option index returned by the card and account
	 * list dialogs indexes these lists in the order they were shown.
	 */
	private ArrayList<DBCCInfo> _cards;
	private ArrayList<AccountInfo> _accounts;
	/**
	 * Selected promo coupon. It is cleared on a new pickup, a new car type, cab or account
	 * payment, and loss of premium, since promos go only with app payment on the current fleet.
	 */
	protected CouponData _coupon;
	/**
	 * Account charge number. It is set only for account payment and is null for card or cab
	 * payment.
	 */
	protected String _chargeNbr;
	/**
	 * Id of the checked payment button, or -1 when none is checked; it is compared against the
	 * button ids throughout.
	 */
	protected int _selectedPayment;
	/**
	 * Payment selection saved before a card or account list dialog opens. onDialogAction restores
	 * it if that dialog closes without a choice.
	 */
	private int _prevSelectedPayment;
	/**
	 * Stored card token for app payment; null for cab and account payment.
	 */
	protected String _paymentToken;
	/**
	 * Answers from the account questions wizard, sent as client info with the next reservation.
	 * They are cleared when cab or card payment is picked.
	 */
	private String[] _accountAnswers;
	/**
	 * Progress dialog shared by the service check and the reservation, distinct from the per-task
	 * _pDlg in WebServiceTask. Whoever dismisses it sets it to null, and most code tests for null
	 * before using it.
	 */
	protected DlgCustomProgress _dlgProgress;
	
	/**
	 * Redraws the whole form from the fields above. updateView posts it to _handler rather than
	 * calling it directly, so it runs after the current callback has finished changing state; an
	 * exception is logged and the rest of the redraw is skipped.
	 */
	private Runnable _updateViewTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (_tripData != null) {
	                //handle pricing matrix
					if (_bShowPricing) {
						if (_pricingMatrix == null || _pricingMatrix.size() == 0) {
							findViewById(R.id.layoutNoPricing).setVisibility(View.VISIBLE);
							findViewById(R.id.layoutPricing).setVisibility(View.GONE);
						}
						else {	
							findViewById(R.id.layoutNoPricing).setVisibility(View.GONE);
							findViewById(R.id.layoutPricing).setVisibility(View.VISIBLE);

				            //loop through matrix and create rows - if set previously, re-apply that selection
							TableLayout table = (TableLayout)findViewById(R.id.tablePricingMatrix);
							// Keeps child 0, the header row, and discards the old rows.
							// setDefaultPriceSelected and the failure dialog therefore find
							// pricing rows from child 1 onward.
							table.removeViews(1, table.getChildCount() - 1);
							
							// The old row views are discarded, so the selection is carried over by
							// fleet id. The new row whose PricingData has the same FleetId becomes
							// _selectedRow and is highlighted again.
							String selectedFleet = null;
							if (_selectedRow != null) {
								PricingData data = (PricingData)_selectedRow.getTag();
								selectedFleet = data.FleetId;
							}
							LayoutInflater li = LayoutInflater.from(BookTripActivity.this);
							for (PricingData data : _pricingMatrix) {
								View v = li.inflate(R.layout.row_pricing, table, false);
								TableLayout.LayoutParams lp = (TableLayout.LayoutParams)v.getLayoutParams();
								// Only the vertical margins change, to 2 pixels each; the side
								// margins from the layout stay.
								lp.setMargins(lp.leftMargin, 2, lp.rightMargin, 2);
								v.setLayoutParams(lp);
								v.setTag(data);
								
								ImageView img = (ImageView)v.findViewById(R.id.imgRowCar);
								// Only fleets P and R get a specific car icon; other fleets keep
								// whatever image the row layout defines.
								if (data.FleetId.equals("P")) {
									img.setImageResource(R.drawable.car_pfleet_45);
								}
								else if (data.FleetId.equals("R")){
									img.setImageResource(R.drawable.car_redtop_45);
								}
								TextView txt = (TextView)v.findViewById(R.id.txtRowCarType);
								txt.setText(data.getCarType());
								txt = (TextView)v.findViewById(R.id.txtRowStartAmt);
								txt.setText(Common.formatMoneyWithSign(data.DropCharge));
								txt = (TextView)v.findViewById(R.id.txtRowRates);
								txt.setText(data.getRatesText());
								
								if (data.FleetId.equals(selectedFleet)) {
									v.setBackgroundColor(_colorCarSelected);
									_selectedRow = (TableRow)v;
								}
								// The PricingData tag is how onTouch tells a pricing row apart
								// from the form rows.
								v.setOnTouchListener(BookTripActivity.this);
								
								table.addView(v);
							}
						}
					}
					
					if (_txtPromoCode != null) {
						if (_coupon == null) {
							_txtPromoCode.setText("");
						}
						else {
							_txtPromoCode.setText(_coupon.getDescription());
						}
					}
					
					_txtName.setText(_tripData.getName());
					_txtPhone.setText(Common.formatPhoneNbr(_tripData.getPhone()));
					_txtPUAddr.setText(_tripData.getPickupStreet());

					// The second address line is hidden rather than left blank when there is no
					// city and state.
					if (_tripData.getPickupCityState().length() > 0) {
						_txtPUAddr2.setText(_tripData.getPickupCityState());
						_txtPUAddr2.setVisibility(View.VISIBLE);
					}
					else {
						_txtPUAddr2.setVisibility(View.GONE);
					}
					if (_tripData.isNowTrip()) {
						_txtWhen.setText(R.string.txt_now);
					}
					else {
						_txtWhen.setText(Common.formatDateTime(_tripData.getDateTime()));
					}
					if (_tripData.getNotes().length() > 0) {
						_txtNotes.setText(_tripData.getNotes());
					}
					else {
						// Empty notes are shown as a single space instead of an empty string.
						_txtNotes.setText(" ");
					}
					// Concatenating with an empty string turns the count into text; passing the
					// int itself to setText would be read as a string resource id.
					_txtNbrPax.setText("" + _tripData.getNbrPax());
					if (_txtNbrWC != null) {
						_txtNbrWC.setText(_tripData.getWheelchair());
					}
					// Passes false so a routine redraw never scrolls; only a fresh estimate
					// scrolls the view to it.
					updateFareEst(false);
				}
			}
			catch (Exception e) {
				Common.logError(e, "BookTripActivity.updateViewTask.run");
			}
		}
	};
	protected WebServiceTask _wsTask;
	
	/**
	 * Builds the screen in a fixed order. The booking layout is inflated into the base stub before
	 * any lookup, and _mapData exists before initInfo reads its site and fleet. The payment
	 * buttons are found before setPremiumStatus checks one, and the group listener is attached
	 * only after the initial selection. CutPasteId is suppressed because every row reuses the same
	 * inner label and value ids.
	 */
	@Override
	@SuppressLint("CutPasteId")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
            setContentView(R.layout.activity_base);
            ViewStub stub = (ViewStub)findViewById(R.id.layoutStub);
            stub.setLayoutResource(R.layout.activity_booktrip);
            stub.inflate();
            initMenus(false);
            
			// Every state field is reset explicitly so the later steps start from known values.
			_tripData = null;
			_mapData = null;
			_bDoEstimate = false;
			_bRepeatTrip = false;
			_bDoNextTask = false;
			_bGetNewFleetInfo = false;
			_bPaymentChanged = false;
			_bCheckService = false;
			_locCode = "";
			_pricingMatrix = null;
			_selectedRow = null;
			_coupon = null;
			_chargeNbr = null;
			_paymentToken = null;
			_accountAnswers = null;
			_selectedPayment = -1;
			_dlgProgress = null;
			_colorSelected = Common.colorDarker(Color.WHITE, 0.15);
			_colorCarSelected = Common.colorLighter(0xFFA00405, 0.4);
			
			Intent intent = getIntent();
			// A missing extra gives 0, which means a new trip.
			_tripNbr = intent.getIntExtra("com.norrador.taxiapp.tripnbr", 0);
			if (_tripNbr > 0) {
				_bRepeatTrip = true;
				_bCheckService = true;
			}
			// Optional starting pickup from the caller; null leaves the pickup unset for a new
			// trip.
			Address addr = intent.getParcelableExtra("com.norrador.taxiapp.addr");
			_mapData = intent.getParcelableExtra("com.norrador.taxiapp.mapdata");
			if (_mapData == null) {
				_mapData = new MapData();
			}
			// Marked not started; completeReservation sets it true on the copy returned to the
			// caller.
			_mapData.setStart(false);
			// An optional scheduled time turns the trip into a scheduled one. Without it, the trip
			// keeps whatever initInfo gave it.
			Calendar cal = (Calendar)intent.getSerializableExtra("com.norrador.taxiapp.date");
			
			initInfo(addr);
			if (cal != null) {
				_tripData.setDateTime(cal);
				_tripData.setNowTrip(false);
			}
			
            View v = findViewById(R.id.liBookTripPromoCode);
			_rbGroup = (RadioGroup)findViewById(R.id.rbGroupPayment);
			_rbCab = (RadioButton)findViewById(R.id.rbPaymentCab);
			_rbApp = (RadioButton)findViewById(R.id.rbPaymentApp);			
			_rbAccount = (RadioButton)findViewById(R.id.rbPaymentAccount);
			// Loads cards and accounts, decides premium and checks the default payment button,
			// leaving _selectedPayment at the checked id.
			setPremiumStatus();
			//if no payment is selected, select cab payment
			if (_selectedPayment == -1) {
				_rbGroup.check(_rbCab.getId());
			}
			//TGI Select builds disable cab payment; clear selection if not premium or no accounts set
			if (Common.isTGISelectBuild()) {
				_rbCab.setEnabled(false);
				if (!_bPremium || _accounts.size() == 0) {
					_rbGroup.clearCheck();
					_selectedPayment = -1;
					_bPaymentChanged = true;
				}
			}
			// Attached last so the checks above run without opening card or account dialogs or
			// clearing the coupon.
			_rbGroup.setOnCheckedChangeListener(this);
			
			((TextView)v.findViewById(R.id.txtBookTripLbl)).setText(R.string.lbl_promo_code);
			_txtPromoCode = (TextView)v.findViewById(R.id.txtBookTripVal);
			// These rows carry no tag, so onTouch handles them itself and dispatches on the row's
			// view id.
			v.setOnTouchListener(this);
			
			v = findViewById(R.id.liBookTripName);
			((TextView)v.findViewById(R.id.txtBookTripLbl)).setText(R.string.lbl_name);
			_txtName = (TextView)v.findViewById(R.id.txtBookTripVal);
			v.setOnTouchListener(this);
			
			v = findViewById(R.id.liBookTripPhone);
			((TextView)v.findViewById(R.id.txtBookTripLbl)).setText(R.string.lbl_phone);
			_txtPhone = (TextView)v.findViewById(R.id.txtBookTripVal);
			v.setOnTouchListener(this);
			
			v = findViewById(R.id.liBookTripPickup);
			((TextView)v.findViewById(R.id.txtBookTripLbl)).setText(R.string.lbl_pickup);
			_txtPUAddr = (TextView)v.findViewById(R.id.txtBookTripVal);
			_txtPUAddr2 = (TextView)v.findViewById(R.id.txtBookTripVal2);
			v.setOnTouchListener(this);
			
			v = findViewById(R.id.liBookTripWhen);
			((TextView)v.findViewById(R.id.txtBookTripLbl)).setText(R.string.lbl_when);
			_txtWhen = (TextView)v.findViewById(R.id.txtBookTripVal);
			v.setOnTouchListener(this);
			
			v = findViewById(R.id.liBookTripNotes);
			((TextView)v.findViewById(R.id.txtBookTripLbl)).setText(R.string.lbl_notes);
			_txtNotes = (TextView)v.findViewById(R.id.txtBookTripVal);
			v.setOnTouchListener(this);
			
			v = findViewById(R.id.liBookTripNbrPax);
			((TextView)v.findViewById(R.id.txtBookTripLbl)).setText(R.string.lbl_nbr_pax);
			_txtNbrPax = (TextView)v.findViewById(R.id.txtBookTripVal);
			v.setOnTouchListener(this);
			
			// Only ODO builds show the wheelchair row, and doReqeustRide then requires its value.
			if (Common.isODOBuild()) {
				v = findViewById(R.id.liBookTripNbrWC);
				((TextView)v.findViewById(R.id.txtBookTripLbl)).setText(R.string.lbl_nbr_wheelchairs);
				_txtNbrWC = (TextView)v.findViewById(R.id.txtBookTripVal);
				v.setOnTouchListener(this);
				v.setVisibility(View.VISIBLE);
			}
			else {
				_txtNbrWC = null;
			}
			
			v = findViewById(R.id.liBookTripDestination);
			_lblDest = (TextView)v.findViewById(R.id.txtBookTripLbl);
			_lblDest.setText(R.string.lbl_dest_and_fare_est);
			_txtDestAddr = (TextView)v.findViewById(R.id.txtBookTripVal);
			_txtDestAddr2 = (TextView)v.findViewById(R.id.txtBookTripVal2);
			v.setOnTouchListener(this);
			_viewFareEstimate = findViewById(R.id.tableLayoutFareEst);
			
			// Both buttons are handled in onClick.
			findViewById(R.id.btnPricingTryAgain).setOnClickListener(this);
			findViewById(R.id.btnRequestRide).setOnClickListener(this);

			// Drops any cached coupon data. setShowPricing then decides whether a pricing matrix
			// is needed and may queue its fetch for the performNextTask run in onResume.
			Common.getInstance().resetCouponData();
			setShowPricing();
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.onCreate");
		}
	}
	
	/**
	 * Applies results from the map and promo screens. Any non-cancelled result first clears the
	 * fare estimate, since the pickup, drop or coupon may have changed. Results are only stored
	 * here; onResume runs afterwards to redraw and start any queued request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode != RESULT_CANCELED) {
				_tripData.clearFareEst();
				
				//get result of selecting pickup/drop address via map
				if (requestCode == REQUEST_CODE_PICKUP) {
					// The map's copy of the parcel replaces the activity's. If it brings a
					// location id, the pickup is left alone and performNextTask later moves the id
					// into _locCode for a lookup. Otherwise the new pickup resets the location
					// code, routing data, pricing decision and coupon.
					_mapData = data.getParcelableExtra("com.norrador.taxiapp.mapdata");
					//if returning from a VL location lookup, we don't want to change pickup or clear coupon
					if (_mapData.getVanderbiltLocId().length() == 0) {
						_locCode = "";
						Address addr = data.getParcelableExtra("com.norrador.taxiapp.addr");
						_tripData.setPickupAddr(addr);
						_tripData.setSite(_mapData.getSite());
						_tripData.setServerIP(_mapData.getServerIP());
						_tripData.setFleetId(_mapData.getFleetId());
						setShowPricing();
						Common.getInstance().resetCouponData();
						_coupon = null;
					}
				}
				else if (requestCode == REQUEST_CODE_DROP) {
					// For a drop result, the activity's own _mapData is checked, which setDropAddr
					// marked for an estimate before opening the map. The estimate itself is
					// started by performNextTask from onResume.
					Address addr = data.getParcelableExtra("com.norrador.taxiapp.addr");
					_tripData.setDropAddr(addr);
					if (_mapData.isDoEstimateSet()) {
						_bDoEstimate = true;
					}
				}
				else if (requestCode == REQUEST_CODE_PROMO_CODE) {
					// May be null when the promo screen returns no coupon.
					_coupon = data.getParcelableExtra("com.norrador.taxiapp.coupon");
				}
			}
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.onActivityResult");
		}
	}
	
	/**
	 * Runs on first start and after every child screen. It calls getUserInfo, refreshes cards,
	 * accounts and payment buttons, redraws, and then starts the first queued request, if any.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		fb_setScreenName("RequestRide");
		getUserInfo();
		setPremiumStatus();
		updateView();
		performNextTask();
	}
	
	@Override
	protected MenuObj[] getMenuOptions() {
		return null;
	}

	/**
	 * Only the location code item is handled. The entered code comes back to onInputDialogDone,
	 * which starts the lookup when the code is non-empty.
	 */
	@Override
	protected boolean handleMenuClicked(int id) {
		boolean bHandled = false;
		switch (id) {
		case MENU_ID_LOC_CODE:
			DlgEnterText dlgET = DlgEnterText.getInstance(DLG_ID_LOC_CODE);
			// Letters are capitalised as they are typed.
			dlgET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			dlgET.setTitle(R.string.dlg_title_loc_code);
			dlgET.setMessage(R.string.dlg_msg_loc_code);
			dlgET.show(getFragmentManager(), "dlg_loc_code");
			bHandled = true;
			break;
		}
		
		return (bHandled);
	}

	/**
	 * Opens the promo list with the current routing data and coupon; selection is allowed only
	 * while app payment is checked. The chosen coupon returns through onActivityResult.
	 */
	@Override
	protected boolean handlePromoClicked() {
		Intent intent = new Intent(BookTripActivity.this, PromoCodesActivity.class);
		intent.putExtra("com.norrador.taxiapp.mapdata", _mapData);
		intent.putExtra("com.norrador.taxiapp.coupon", _coupon);
		if (_selectedPayment == _rbApp.getId()) {
			intent.putExtra("com.norrador.taxiapp.allowselect", true);
		}
		startActivityForResult(intent, REQUEST_CODE_PROMO_CODE);
		return (true);
	}
	
	/**
	 * Book It is refused on TGI Select builds without premium. Otherwise a car type must be chosen
	 * when pricing is shown, and account payment needs a drop address, before doReqeustRide
	 * validates the rest.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnRequestRide:
			//can't request a ride on a TGI Select build without premium
			if (!_bPremium && Common.isTGISelectBuild()) {
				showOkDlg(R.string.dlg_title_request_ride, R.string.dlg_msg_tgi_cant_req_ride);
			}
			else {
				// Set before the checks below so that a booking continued from the no-car-type
				// dialog still refreshes fleet data.
				_bGetNewFleetInfo = true;
				//if there is a list of pricing and user hasn't selected a car type show dlg
				if (_bShowPricing && _selectedRow == null) {
					DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_NO_CAR_TYPE_BOOK_IT, true);
					if (Common.isRedSelectBuild()) {
						dlg.setMessage(R.string.dlg_msg_no_car_type_sedan_book_it);
					}
					else {
						dlg.setMessage(R.string.dlg_msg_no_car_type_book_it);
					}
					dlg.setTitle(R.string.btn_book_it);
					dlg.setPositiveBtnText(R.string.btn_continue);
					dlg.show(getFragmentManager(), "dlg_no_car_type_book_it");
				}
				else if (_selectedPayment == _rbAccount.getId() && _tripData.getDropAddr() == null) {
					showOkDlg(R.string.dlg_title_request_ride, R.string.dlg_msg_account_no_drop_addr);
				}
				else {
					doReqeustRide();
				}
			}
			break;
			
		// The retry button on the no-pricing panel starts the fetch directly, outside the
		// performNextTask chain.
		case R.id.btnPricingTryAgain:
			_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_GET_PRICING);
			_wsTask.execute((Void)null);
			break;
			
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Routes touches three ways. Views tagged with anything other than PricingData go to
	 * BaseActivity, pricing rows select a car type, and untagged form rows open their editor. Down
	 * highlights the view, up acts only if the finger is still inside it, and cancel restores
	 * white.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bHandled = false;

		PricingData data = null;
		boolean bPricingRow = false;
		Object tag = v.getTag();
		if (tag != null && tag instanceof PricingData) {
			data = (PricingData)tag;
			bPricingRow = true;
		}

		//views tagged with something other than pricing data are handled by base
		if (tag != null && !bPricingRow) {
			bHandled = super.onTouch(v, event);
		}
		else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (bPricingRow)
					v.setBackgroundColor(_colorCarSelected);
				else
					v.setBackgroundColor(_colorSelected);
				bHandled = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (bPricingRow) {
					// Picking a different car type switches the fleet on both trip and map data
					// and clears the estimate and coupon tied to the old fleet. It then redraws
					// and runs any queued request. Tapping the row already selected changes
					// nothing.
					if (Common.pointWithinView(v, event.getX(), event.getY())) {
						if (v != _selectedRow) {
							_tripData.setFleetId(data.FleetId);
							_mapData.setFleetId(data.FleetId);
							if (_selectedRow != null)
								_selectedRow.setBackgroundColor(Color.WHITE);
							_selectedRow = (TableRow)v;
							_tripData.clearFareEst();
							//invalidate any existing coupons since they may no longer work with new fleet
							_coupon = null;
							Common.getInstance().resetCouponData();
							updateView();
							performNextTask();
						}
					}
					else {
						// The finger was released outside the row, so the press highlight is
						// removed without selecting it.
						v.setBackgroundColor(Color.WHITE);
					}
				}
				else {
					v.setBackgroundColor(Color.WHITE);
					
					if (Common.pointWithinView(v, event.getX(), event.getY())) {
						switch (v.getId()) {
						case R.id.liBookTripPromoCode:
							// Promo codes need premium and app payment; each missing condition
							// shows its own message.
							if (_bPremium) {
								if (_selectedPayment == _rbApp.getId()) {
									fb_logButtonEvent("RequestRide.Promo_Code");
									Intent intent = new Intent(BookTripActivity.this, PromoCodesActivity.class);
									intent.putExtra("com.norrador.taxiapp.mapdata", _mapData);
									intent.putExtra("com.norrador.taxiapp.coupon", _coupon);
									intent.putExtra("com.norrador.taxiapp.allowselect", true);
									startActivityForResult(intent, REQUEST_CODE_PROMO_CODE);
								}
								else {
									showOkDlg(R.string.dlg_title_promo_code, R.string.dlg_msg_promo_code_select_app_payment);
								}
							}
							else {
								showOkDlg(R.string.dlg_title_promo_code, R.string.dlg_msg_cant_set_promo);
							}
							break;
							
						case R.id.liBookTripName:
							DlgEnterText dlg = DlgEnterText.getInstance(DLG_ID_NAME);
							dlg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
							dlg.setTitle(R.string.dlg_title_name);
							dlg.setEnteredText(_tripData.getName());
							dlg.show(getFragmentManager(), "dlg_enter_name");
							break;

						case R.id.liBookTripPhone:
							dlg = DlgEnterText.getInstance(DLG_ID_PHONE);
							dlg.setInputType(InputType.TYPE_CLASS_PHONE);
							dlg.setTitle(R.string.dlg_title_phone);
							dlg.setEnteredText(Common.formatPhoneNbr(_tripData.getPhone()));
							dlg.show(getFragmentManager(), "dlg_enter_phone");
							break;

						// The map gets both addresses, plus the scheduled time when there is one,
						// and returns a pickup result handled in onActivityResult.
						case R.id.liBookTripPickup:
							Intent intent = new Intent(BookTripActivity.this, MapActivity.class);
							_mapData.setDisplayType(MapData.DisplayType.PICKUP);
							intent.putExtra("com.norrador.taxiapp.mapdata", _mapData);
							intent.putExtra("com.norrador.taxiapp.pkupaddr", _tripData.getPickupAddr());
							intent.putExtra("com.norrador.taxiapp.dropaddr", _tripData.getDropAddr());
							if (!_tripData.isNowTrip())
								intent.putExtra("com.norrador.taxiapp.date", _tripData.getDateTime());
							startActivityForResult(intent, REQUEST_CODE_PICKUP);
							break;
							
						// The choice dialog answers with option 0 for now or 1 for a set time,
						// handled in onDialogAction.
						case R.id.liBookTripWhen:
							fb_logButtonEvent("RequestRide.When");
							DlgSetDatetime dlgDate = (DlgSetDatetime) DlgSetDatetime.getInstance(DLG_ID_DATE_CHOICE);
							dlgDate.show(getFragmentManager(), "dlg_datetime");
							break;
							
						case R.id.liBookTripNotes:
							dlg = DlgEnterText.getInstance(DLG_ID_NOTES);
							dlg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
							dlg.setTitle(R.string.dlg_title_notes);
							dlg.setHint(R.string.hint_driver_note);
							dlg.setEnteredText(_tripData.getNotes());
							dlg.show(getFragmentManager(), "dlg_enter_notes");
							break;
	
						// Numeric keypad; the entry is still parsed with fallbacks in
						// onInputDialogDone.
						case R.id.liBookTripNbrPax:
							dlg = DlgEnterText.getInstance(DLG_ID_NBR_PAX);
							dlg.setInputType(InputType.TYPE_CLASS_NUMBER);
							dlg.setMessage(R.string.dlg_msg_nbr_pax);
							dlg.setTitle(R.string.dlg_title_nbr_pax);
							dlg.setEnteredText(""+_tripData.getNbrPax());
							dlg.show(getFragmentManager(), "dlg_nbr_pax");
							break;
							
						case R.id.liBookTripNbrWC:
							dlg = DlgEnterText.getInstance(DLG_ID_NBR_WC);
							// Plain text rather than a number, since the wheelchair value is kept
							// as a string.
							dlg.setInputType(InputType.TYPE_CLASS_TEXT);
							dlg.setMessage(R.string.dlg_msg_nbr_wc);
							dlg.setTitle(R.string.dlg_title_nbr_wc);
							dlg.setEnteredText(_tripData.getWheelchair());
							dlg.show(getFragmentManager(), "dlg_nbr_wc");
							break;
							
						// When pricing is shown without a chosen car type, the user is asked
						// first; continuing selects the first pricing row before opening the map.
						case R.id.liBookTripDestination:
							if (_bShowPricing && _selectedRow == null) {
								DlgOKCancel dlgOk = DlgOKCancel.getInstance(DLG_ID_NO_CAR_TYPE_ESTIMATE, true);
								if (Common.isRedSelectBuild()) {
									dlgOk.setMessage(R.string.dlg_msg_no_car_type_sedan_estimate);
								}
								else {
									dlgOk.setMessage(R.string.dlg_msg_no_car_type_estimate);
								}
								dlgOk.setTitle(R.string.btn_estimate);
								dlgOk.setPositiveBtnText(R.string.btn_continue);
								dlgOk.show(getFragmentManager(), "dlg_no_car_type_estimate");
							}
							else {
								setDropAddr();
							}
							break;
						}
					}
				}
				// performClick runs after every release on these views, whether inside or outside
				// them.
				v.performClick();
				bHandled = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundColor(Color.WHITE);
				bHandled = true;
			}
		}
		
		return (bHandled);
	}

	/**
	 * Result handler for OK/cancel, list and date choice dialogs; most cases either change
	 * _tripData or start a WebServiceTask. Unknown ids fall through to BaseActivity. Restoring the
	 * previous payment is done after the try, so it happens even if a case throws.
	 */
	@Override
	public void onDialogAction(int id, int action, int option) {
		boolean bSelectPrevPayment = false;

		try {
			switch (id) {
			case DLG_ID_DATE_CHOICE:
				if (action == ACTION_OPTION_SELECTED) {
					switch (option) {
					case 0:
						_tripData.setNowTrip(true);
						updateView();
						break;
						
					case 1:
						showSetDateDlg();
						break;
					}
				}
				break;
	
			// Dismissing the success dialog completes the booking and closes the screen.
			case DLG_ID_SUCCESS:
				completeReservation();
				break;
			
			case DLG_ID_FAILURE_WITH_QUESTION:
				if (action == ACTION_OK) {
					// Yes to a 'cannot provide service' failure moves the selection to child 2,
					// the second pricing row after the header, and scrolls up so the user can book
					// again. Nothing happens if that row is missing or already chosen.
					View row = ((TableLayout)findViewById(R.id.tablePricingMatrix)).getChildAt(2);
					if (row != null && row != _selectedRow) {
						row.setBackgroundColor(_colorCarSelected);
						PricingData data = (PricingData)row.getTag();
						_tripData.setFleetId(data.FleetId);
						_mapData.setFleetId(data.FleetId);
						if (_selectedRow != null)
							_selectedRow.setBackgroundColor(Color.WHITE);
						_selectedRow = (TableRow)row;
						_tripData.clearFareEst();
						ScrollView scroll = (ScrollView)findViewById(R.id.scrollView1);
						scroll.scrollTo(0, 0);
					}
				}
				break;
				
			// Either answer to the server's question is recorded, and the reservation is sent
			// again with it.
			case DLG_ID_TRIP_QUESTION:
				if (action == ACTION_CANCEL) {
					_tripData.setAnswer(false);
					_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_RESERVATION);
					_wsTask.execute((Void)null);
				}
				else if (action == ACTION_OK) {
					_tripData.setAnswer(true);
					_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_RESERVATION);
					_wsTask.execute((Void)null);
				}
				break;

			// Confirming the booking fee sends the reservation; cancelling leaves the form
			// unchanged.
			case DLG_ID_BOOKING_FEE:
				if (action == ACTION_OK) {
					_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_RESERVATION);
					_wsTask.execute((Void)null);
				}
				break;
				
			// Confirming payment without a merchant sends the reservation; cancelling leaves the
			// form unchanged.
			case DLG_ID_NO_MERCHANT:
				if (action == ACTION_OK) {
					_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_RESERVATION);
					_wsTask.execute((Void)null);
				}
				break;
				
			// Continuing without a car type picks the first pricing row and carries on with the
			// action the user started.
			case DLG_ID_NO_CAR_TYPE_BOOK_IT:
				if (action == ACTION_OK) {
					setDefaultPriceSelected();
					doReqeustRide();
				}
				break;
				
			case DLG_ID_NO_CAR_TYPE_ESTIMATE:
				if (action == ACTION_OK) {
					setDefaultPriceSelected();
					setDropAddr();
				}
				break;
				
			case DLG_ID_CHOOSE_CARD:
				if (action == ACTION_OPTION_SELECTED) {
					// The option index picks the card in listed order. The card replaces any
					// account charge number and answers, and with no coupon yet setLIFOCoupon
					// picks one.
					_paymentToken = _cards.get(option).Token;
					_chargeNbr = null;
					_accountAnswers = null;
					//if no coupon selected when setting credit card payment, try to set last coupon added first
					if (_coupon == null) {
						setLIFOCoupon();
					}
				}
				else if (action == ACTION_BACK || action == ACTION_CANCEL) {
					//selection cancelled, so restore the previous payment option
					bSelectPrevPayment = true;
				}
				break;
				
			case DLG_ID_CHOOSE_ACCOUNT:
				if (action == ACTION_OPTION_SELECTED) {
					// An account replaces any card token, and a coupon is dropped with a message
					// because promos need app payment.
					_chargeNbr = _accounts.get(option).ChargeNbr;
					_paymentToken = null;
					if (_coupon != null) {
						_coupon = null;
						showOkDlg(R.string.dlg_title_promo_code, R.string.dlg_msg_promo_code_app_payment_only);
						updateView();
					}
				}
				else if (action == ACTION_BACK || action == ACTION_CANCEL) {
					//selection cancelled, so restore the previous payment option
					bSelectPrevPayment = true;
				}
				break;
				
			// Any answer to the service check failure closes the screen.
			case DLG_ID_CHECK_SERVICE_FAILED:
				finish();
				break;
				
			case DLG_ID_WS_TIMED_OUT:
				if (action == ACTION_OK) {
					// A timed-out service check had its shared progress dismissed, so it is shown
					// again before the retry; tasks that use progress create it in onPreExecute.
					// Declining the retry still continues the queued chain when one was running.
					if (_lastWSTask == WebServiceTask.WS_TASK_CHECK_SERVICE) {
						_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
						_dlgProgress.setMessage("Checking for service...");
						_dlgProgress.setCancelable(false);
						_dlgProgress.show(getFragmentManager(), "dlg_progress");
					}
					_wsTask = new WebServiceTask(_lastWSTask);
					_wsTask.execute((Void)null);
				}
				else if (_bDoNextTask) {
					performNextTask();
				}
				break;
				
			// OK on the reservation progress dialog completes the booking just as the success
			// dialog does.
			case DLG_ID_PROGRESS_RESERVATION:
				if (action == ACTION_OK) {
					completeReservation();
				}
				break;
				
			default:
				super.onDialogAction(id, action, option);
			}
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.onDialogAction");
		}
		if (bSelectPrevPayment) {
			// The listener is detached while restoring so the check does not re-enter
			// onCheckedChanged and reopen the list dialog. A saved -1 means no button was checked
			// before.
			_rbGroup.setOnCheckedChangeListener(null);
			if (_prevSelectedPayment == -1) {
				_rbGroup.clearCheck();
			}
			else {
				_rbGroup.check(_prevSelectedPayment);
			}
			_rbGroup.setOnCheckedChangeListener(this);
			_selectedPayment = _prevSelectedPayment;
		}
	}

	/**
	 * Receives text dialog results, already trimmed here; each field change redraws the form.
	 */
	@Override
	public void onInputDialogDone(int id, String txt) {
		try {
			txt = txt.trim();
			switch (id) {
			case DLG_ID_NAME:
				fb_logButtonEvent("RequestRide.Name.Set");
				_tripData.setName(txt);
				updateView();
				break;
					
			case DLG_ID_PHONE:
				fb_logButtonEvent("RequestRide.Phone.Set");
				_tripData.setPhone(txt);
				updateView();
				break;
				
			case DLG_ID_NOTES:
				fb_logButtonEvent("RequestRide.Note_To_Driver.OK");
				_tripData.setNotes(txt);
				updateView();
				break;
				
			case DLG_ID_NBR_PAX:
				fb_logButtonEvent("RequestRide.Number_Riders.Set");
				// Falls back to 1 for empty, non-numeric or non-positive input: "0" and "abc" both
				// give 1, while "3" gives 3.
				int nbrPax = 1;
				String newNbr = txt.trim();
				if (newNbr.length() > 0) {
					try {
						nbrPax = Integer.parseInt(newNbr);
						//don't allow 0 or less
						if (nbrPax <= 0) {
							nbrPax = 1;
						}
					}
					catch (Exception ex) {}
				}
				_tripData.setNbrPax(nbrPax);
				updateView();
				break;
				
			case DLG_ID_NBR_WC:
				_tripData.setWheelchair(txt); //txt already trimmed
				updateView();
				break;
				
			case DLG_ID_LOC_CODE:
				// An empty code is ignored; otherwise the lookup runs at once, outside the queued
				// chain.
				if (txt.length() > 0) {
					fb_logButtonEvent("RequestRide.Location_Code.Get_Address");
					_locCode = txt;
					_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_LOC_CODE);
					_wsTask.execute((Void)null);
				}
				break;
			}
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.onInputDialogDone");
		}
	}

	@Override
	public void onDateTimeSet(int id, Calendar cal) {
		// specifically set time so valid check applies
		_tripData.setNowTrip(false);
		_tripData.setDateTime(cal);
		updateView();
	}

	/**
	 * Reacts to a payment button change. Cab clears every payment identifier and the coupon. App
	 * or account payment with several choices opens a list dialog and saves the previous selection
	 * for a cancel; with one choice it is used directly. _selectedPayment takes the new id at
	 * once, even while a list dialog is still open.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Common.logMessage("Payment option changed...");
		boolean bClearCoupon = false;
		
		switch (checkedId) {
		case R.id.rbPaymentCab:
			fb_logButtonEvent("RequestRide.Payment.In_Cab");
			bClearCoupon = true;
			_chargeNbr = null;
			_paymentToken = null;
			_accountAnswers = null;
			break;
			
		case R.id.rbPaymentApp:
			fb_logButtonEvent("RequestRide.Payment.App");
			if (_cards.size() > 1) {
				_prevSelectedPayment = _selectedPayment;
				ArrayList<String> list = new ArrayList<String>();
				for (DBCCInfo card : _cards) {
					list.add(card.toString());
				}
				DlgListView dlg = DlgListView.getInstance(DLG_ID_CHOOSE_CARD, list, false);
				dlg.setTitle(R.string.dlg_title_app_payment);
				dlg.setMessage(R.string.dlg_msg_choose_credit_card);
				dlg.show(getFragmentManager(), "dlg_choose_card");
			}
			else {
				// With one card, its token is used without asking, and a coupon is picked if none
				// is set.
				_chargeNbr = null;
				_paymentToken = _cards.get(0).Token;
				_accountAnswers = null;
				if (_coupon == null) {
					setLIFOCoupon();
				}
			}
			break;
			
		case R.id.rbPaymentAccount:
			fb_logButtonEvent("RequestRide.Payment.Account");
			if (_accounts.size() > 1) {
				_prevSelectedPayment = _selectedPayment;
				ArrayList<String> list = new ArrayList<String>();
				for (AccountInfo info : _accounts) {
					list.add(info.toString());
				}
				DlgListView dlg = DlgListView.getInstance(DLG_ID_CHOOSE_ACCOUNT, list, false);
				dlg.setTitle(R.string.dlg_title_account_payment);
				dlg.setMessage(R.string.dlg_msg_choose_account);
				dlg.show(getFragmentManager(), "dlg_choose_account");
			}
			else {
				// The single account's charge number is used; the coupon is cleared below because
				// promos need app payment.
				_chargeNbr = _accounts.get(0).ChargeNbr;
				_paymentToken = null;
				//clear coupon since can't be used
				bClearCoupon = true;
			}
			break;
		}
		
		// A clearCheck with the listener attached arrives here with -1, which matches no case, so
		// only these fields change.
		_bPaymentChanged = true;
		_selectedPayment = checkedId;
		if (_coupon != null && bClearCoupon) {
			_coupon = null;
			showOkDlg(R.string.dlg_title_promo_code, R.string.dlg_msg_promo_code_app_payment_only);
			updateView();
		}
	}
	
	/**
	 * The wizard's answers are kept for later requests and sent at once with a new reservation.
	 */
	@Override
	public void enterInfoWizardDone(int id, String[] answers) {
		_accountAnswers = answers;
		_tripData.setClientInfo(_accountAnswers);
		_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_RESERVATION);
		_wsTask.execute((Void)null);
	}
	
	/**
	 * Validates the form and then walks the booking gates in order: required fields, ODO
	 * wheelchair and drop, TGI state limits, fleet data, merchant id and booking fee. A gate that
	 * needs the user shows a dialog and returns, and its answer comes back through onDialogAction.
	 * A gate that needs the server starts a fleet request, whose response calls this method again.
	 */
	protected void doReqeustRide() {
		try {
			if (_tripData.getPickupAddr() == null) {
				Toast.makeText(BookTripActivity.this, R.string.msg_need_pickup_addr, Toast.LENGTH_LONG).show();
			} else if (_tripData.getName().length() == 0) {
				Toast.makeText(BookTripActivity.this, R.string.msg_need_name, Toast.LENGTH_LONG).show();
			} else if (_tripData.getPhone().length() == 0) {
				Toast.makeText(BookTripActivity.this, R.string.msg_need_phone_nbr, Toast.LENGTH_LONG).show();
			} else {
				if (Common.isODOBuild()) {
					if (_tripData.getWheelchair().length() == 0) {
						Toast.makeText(BookTripActivity.this, R.string.msg_need_wc, Toast.LENGTH_LONG).show();
						return;
					}
					if (_tripData.getDropAddr() == null) {
						Toast.makeText(BookTripActivity.this, R.string.msg_need_drop_addr, Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				//TGI builds with a hard-coded fleet: pickups in MD or DC need a drop address outside MD and DC
				if (Common.isTGIBuild() && Common.getHardCodedFleet() != null) {
					// The pickup state is uppercased first, so "md" matches. A pickup in MD or DC
					// needs a drop whose state is outside both: MD to VA passes and records a yes
					// answer, while MD to DC stops with the service limitation message.
					String state = _tripData.getPickupState().toUpperCase(Locale.US);
					if (state.equals("MD") || state.equals("DC")) {
						//must have a drop addr
						if (_tripData.getDropAddr() == null) {
							showOkDlg(R.string.dlg_title_need_dest_addr, R.string.dlg_msg_need_dest_addr_tgi);
							return;
						}
						state = _tripData.getDropState().toUpperCase(Locale.US);
						if (state.equals("MD") || state.equals("DC")) {
							showOkDlg(R.string.dlg_title_service_limitation, R.string.dlg_msg_service_limitation);
							return;
						}
						_tripData.setAnswer(true);
					}
				}

				DBAdapter db = DBAdapter.getInstance(getApplicationContext());
				db.open();
				// Fleet data comes from the local database, keyed by the trip's fleet id, and may
				// be null.
				_fleet = db.getFleetData(_tripData.getFleetId());
				db.close();
				
				if (_bGetNewFleetInfo) {
					_bGetNewFleetInfo = false;
					//if no fleet data, or if fleet data doesn't have a merchant id, which can affect booking fee, update data
					if (_fleet == null || _fleet.getMerchantId().length() == 0) {
						_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_FLEET_INFO);
						_wsTask.execute((Void)null);
						return;
					}
				}
				else {
					if (_fleet == null) {
						DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_NO_FLEET, false);
						dlg.setMessage(R.string.dlg_msg_no_fleet);
						dlg.setTitle(R.string.btn_book_it);
						dlg.show(getFragmentManager(), "dlg_no_fleet");
						return;
					}
				}
				// _fleet is non-null here: either the refresh branch found a usable record or the
				// other branch returned on null.
				if (_bPremium && _fleet.getMerchantId().length() == 0) {
					DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_NO_MERCHANT, true);
					dlg.setMessage(R.string.dlg_msg_no_merchant);
					dlg.setTitle(R.string.dlg_title_trip_payment);
					dlg.setPositiveBtnText(R.string.btn_confirm);
					dlg.setCancelBtnText(android.R.string.cancel);
					dlg.show(getFragmentManager(), "dlg_no_merchant");
				}
				//booking fee only applies to premium users
				else if (_bPremium && _fleet.getBookingCharge() > 0) {
					DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_BOOKING_FEE, true);
					// The booking charge is formatted into the message resource.
					dlg.setMessage(getResources().getString(R.string.dlg_msg_booking_fee, _fleet.getBookingCharge()));
					dlg.setTitle(R.string.dlg_title_booking_fee);
					dlg.setPositiveBtnText(android.R.string.ok);
					dlg.setCancelBtnText(android.R.string.cancel);
					dlg.show(getFragmentManager(), "dlg_booking_fee");
				} else {
					// Account answers, if any, go with the request; they are null unless the
					// wizard has run since the last cab or card choice.
					_tripData.setClientInfo(_accountAnswers);
					_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_RESERVATION);
					_wsTask.execute((Void)null);
				}
			}
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.doRequestRide");
		}
	}
	
	/**
	 * Acts on the parsed reservation. A server question or a failure closes the shared progress
	 * and asks the user, and account questions open the input wizard, whose answers resend the
	 * request. Success saves the trip and leaves the progress up to show the checkmark, and a null
	 * reservation just closes any progress.
	 */
	protected void handleReservation() {
		try {
			TripData trip = _tripData.getReservation();
			if (trip != null) {
				if (trip.hasQuestion()) {
					_dlgProgress.dismiss();
					_dlgProgress = null;
					DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_TRIP_QUESTION, true);
					dlg.setCancelable(false);
					// Not cancelable, so the user must answer yes or no, and either answer resends
					// the request.
					dlg.setMessage(trip.getQuestion());
					dlg.setTitle(R.string.dlg_title_trip_question);
					dlg.setPositiveBtnText(R.string.btn_yes);
					dlg.setCancelBtnText(R.string.btn_no);
					dlg.show(getFragmentManager(), "dlg_trip_question");
				}
				else {
					ArrayList<String> accountQuestions = trip.getAccountQuestions();
					if (trip.isSuccess()) {
						saveNewTrip();
					}
					else if (accountQuestions != null && accountQuestions.size() > 0) {
						_dlgProgress.dismiss();
						_dlgProgress = null;

						String msg = "This account requires some information to continue.  Click Next to " +
								 "start entering info or Cancel to select another method of payment.";
						DlgEnterInfoWizard wizard = DlgEnterInfoWizard.getInstance(DLG_ID_ACCOUNT_QUESTIONS, 
								"Account Info", msg, accountQuestions);
						wizard.setCancelable(false);
						wizard.show(getFragmentManager(), "dlg_account_questions");
					}
					else {
						_dlgProgress.dismiss();
						_dlgProgress = null;
						String errMsg = trip.getErrorMsg();
						DlgOKCancel dlg;
						// An error containing 'cannot provide service' offers a yes/no switch of
						// car type, handled in onDialogAction; other errors get a plain OK.
						if (errMsg.contains("cannot provide service")) {
							dlg = DlgOKCancel.getInstance(DLG_ID_FAILURE_WITH_QUESTION, true);
							dlg.setPositiveBtnText(R.string.btn_yes);
							dlg.setCancelBtnText(R.string.btn_no);
						}
						else {
							dlg = DlgOKCancel.getInstance(DLG_ID_FAILURE, false);
						}
						dlg.setMessage(errMsg);
						dlg.setTitle(R.string.dlg_title_booking_failed);
						dlg.show(getFragmentManager(), "dlg_failure");
					}
				}
			}
			else {
				if (_dlgProgress != null) {
					_dlgProgress.dismiss();
					_dlgProgress = null;
				}
			}
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.handleReservation");
		}
	}
	
	/**
	 * Starts at most one queued request per call, in priority order: service check, pricing,
	 * estimate, coupons, then a pending location id. Each request's onPostExecute calls back here
	 * while _bDoNextTask is set, so the queue empties one step at a time. When nothing is left,
	 * the flag is cleared.
	 */
	protected void performNextTask() {
		boolean bShowDlg = false;
		_bDoNextTask = true;
		
		//if haven't checked for service yet, do this
		if(_bCheckService) {
			// The shared progress is created once across the zip lookup and the web check;
			// bShowDlg marks whether it is new and still needs showing.
			if (_dlgProgress == null) {
				_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
				_dlgProgress.setMessage("Checking for service...");
				_dlgProgress.setCancelable(false);
				bShowDlg = true;
			}
			//if no zip code, look it up from the pickup address first
			String zip = _tripData.getPickupZip();
			// Without a zip, the device geocoder runs first and answers through CallbackHandler.
			// _bCheckService stays set, so the call that handler makes back here finds the zip and
			// continues below.
			if (zip == null || zip.length() == 0) {
				_dlgProgress.show(getFragmentManager(), "dlg_progress");
				MyLocation.getInstance().getLocByAddress(this, _tripData.getPickupStreet(), _tripData.getPickupCity(), _tripData.getPickupState(), null, new CallbackHandler(this));
			}
			else {
				_bCheckService = false;
				// TGI builds with a hard-coded fleet skip the web check. A VA, MD or DC pickup
				// gets fixed site and server values with that fleet, and other states keep the
				// trip's current values.
				if (Common.isTGIBuild() && Common.getHardCodedFleet() != null) {
					String state = _tripData.getPickupState().toUpperCase(Locale.US);
					if (state.equals("VA") || state.equals("MD") || state.equals("DC")) {
						setInfo(Common.getHardCodedFleet(), "TGI3251", "203.0.113.10");
					}
					_dlgProgress.dismiss();
					_dlgProgress = null;
				}
				else {
					if (bShowDlg)
						_dlgProgress.show(getFragmentManager(), "dlg_progress");
					_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_CHECK_SERVICE);
					_wsTask.execute((Void)null);
				}
			}
		}
		else if (_bGetPricing) {
			_bGetPricing = false;
			_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_GET_PRICING);
			_wsTask.execute((Void)null);
		}
		else if (_bDoEstimate == true) {
			_bDoEstimate = false;
			_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_ESTIMATE);
			_wsTask.execute((Void)null);
		}
		else if (Common.getInstance().shouldUpdateCoupons()) {
			_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_GET_COUPONS);
			_wsTask.execute((Void)null);
		}
		//do this at the end just in case user waits for lots of ws tasks to finish.  will be honored if
		//a non-timed-out response was received
		else if (_mapData.getVanderbiltLocId().length() > 0) {
			// The id is moved into _locCode and cleared from the map data, so the lookup runs only
			// once.
			_locCode = _mapData.getVanderbiltLocId();
			_mapData.setVanderbiltLocId("");
			_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_LOC_CODE);
			_wsTask.execute((Void)null);
		}
		else {
			_bDoNextTask = false;
		}
	}
	
	/**
	 * Writes the same fleet, site and server to both map and trip data, so later requests and
	 * screens agree.
	 */
	protected void setInfo(String fleetId, String site, String ip) {
		_mapData.setFleetId(fleetId);
		_mapData.setSite(site);
		_mapData.setServerIP(ip);
		
		_tripData.setFleetId(fleetId);
		_tripData.setSite(site);
		_tripData.setServerIP(ip);
	}
	
	/**
	 * Chooses a coupon without asking. It first tries the most recently verified coupon that is
	 * also in the cached list, using the cached instance, and otherwise the last cached coupon not
	 * marked for another fleet. If neither exists, _coupon is left unchanged; matching uses
	 * CouponData equality through contains and indexOf.
	 */
	protected void setLIFOCoupon() {
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			ArrayList<CouponData> verified = db.getVerifiedCoupons();
			db.close();
			ArrayList<CouponData> coupons = Common.getInstance().getCoupons();
			CouponData coupon = null;
			for (int i = verified.size() - 1; i >= 0; i--) {
				coupon = verified.get(i);
				if (coupons.contains(coupon)) {
					_coupon = coupons.get(coupons.indexOf(coupon));
					updateView();
					return;
				}
			}
			for (int i = coupons.size() - 1; i >= 0; i--) {
				coupon = coupons.get(i);
				if (!coupon.isForOtherFleet()) {
					_coupon = coupon;
					updateView();
					return;
				}
			}
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.setLIFOCoupon");
		}
	}
	
	/**
	 * Closes the shared progress and shows a failure dialog whose dismissal finishes the activity.
	 * bNoService chooses the no-service-area message over the could-not-verify one.
	 */
	protected void showCheckServiceFailedDlg(boolean bNoService) {
		if (_dlgProgress != null) {
			_dlgProgress.dismiss();
			_dlgProgress = null;
		}
		DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_CHECK_SERVICE_FAILED, false);
		dlg.setTitle("Service Check");
		if (bNoService) {
			dlg.setMessage("Sorry, but we no longer provide service for the area of this address. Please check back later with us by creating a new ride.");
		}
		else {
			dlg.setMessage("Was unable to verify service for this ride. Please try to repeat it again later.");
		}
		dlg.show(getFragmentManager(), "dlg_check_service_failed");
	}
	
	/**
	 * Draws the destination row and estimate table from _tripData. The view task calls it without
	 * scrolling, and a fresh estimate calls it with scrolling.
	 */
	protected void updateFareEst(boolean bScrollToBottom) {
		try {
			if (_tripData.getDropAddr() == null) {
				_lblDest.setText(R.string.lbl_dest_and_fare_est);
				_txtDestAddr.setText("");
				_txtDestAddr2.setVisibility(View.GONE);
			}
			else {
				_lblDest.setText(R.string.lbl_destination);
				_txtDestAddr.setText(_tripData.getDropStreet());
				if (_tripData.getDropCityState().length() > 0) {
					_txtDestAddr2.setText(_tripData.getDropCityState());
					_txtDestAddr2.setVisibility(View.VISIBLE);
				}
				else {
					_txtDestAddr2.setVisibility(View.GONE);
				}
			}
			
			FareEstimate est = _tripData.getFareEst();
			if (est == null) {
				_viewFareEstimate.setVisibility(View.GONE);
			}
			else {
				TextView txt = (TextView)findViewById(R.id.txtFareEstMiles);
				txt.setText(String.format(FORMAT_EST_MILES, est.getEstMiles()));
				txt = (TextView)findViewById(R.id.txtFareEstTime);
				txt.setText(String.format(FORMAT_EST_TIME, est.getEstTime()));
				txt = (TextView)findViewById(R.id.txtFareEstEstimate);
				txt.setText(est.getDisplayText());
				_viewFareEstimate.setVisibility(View.VISIBLE);
			}
			
			if (bScrollToBottom) {
				//wait a few milliseconds to let layout updated, and then scroll to bottom
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ScrollView scroll = (ScrollView)findViewById(R.id.scrollView1);
						scroll.scrollTo(0, scroll.getBottom());
					}
				}, 500);
			}
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.updateFareEst");
		}
	}

	/**
	 * Posting rather than drawing inline means the redraw happens after the caller returns;
	 * several calls in one callback each post the task.
	 */
	protected void updateView() {
		_handler.post(_updateViewTask);
	}
	
	/**
	 * Stores the zip both in the saved trip under _tripNbr and on the in-memory pickup address, so
	 * the next performNextTask finds a zip and moves on to the service check.
	 */
	protected void updateZipCode(String zip) {
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			db.updateTripZipCode(_tripNbr, zip);
			db.close();
			//update trip
			_tripData.getPickupAddr().setPostalCode(zip);
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.updateZipCode");
		}
	}
	
	/**
	 * Hands the booked trip back to the caller with the server's trip number and map data switched
	 * to trip display and marked started, then finishes. _tripData is set to null afterwards, so a
	 * pending redraw does nothing.
	 */
	private void completeReservation() {
		_mapData.setStart(true);
		Intent intent = new Intent();
		_mapData.setDisplayType(MapData.DisplayType.TRIP);
		intent.putExtra("com.norrador.taxiapp.mapdata", _mapData);
		intent.putExtra("com.norrador.taxiapp.tripnbr", _tripData.getReservation().getTripNbr());
		setResult(Activity.RESULT_OK, intent);
		//if returning an 'active trip now', tell main menu to show it
		if (_bRepeatTrip && _tripData.isNowTrip()) {
			Common.SHOW_ACTIVE_TRIP = true;
		}
		_tripData = null;
		finish();
	}
	
	/**
	 * Creates _tripData. A new trip takes the user's trimmed name and phone, the optional address
	 * and the routing data from _mapData. A repeat copies the stored trip and pushes its site,
	 * server and fleet into _mapData. A database error leaves a blank trip, and any other
	 * exception is only logged.
	 */
	private void initInfo(Address addr) {
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			if (_tripNbr == 0) {	
				_tripData = new BookTripData(_user.getUserName().trim(), _user.getUserPhone());
				if (addr != null) {
					_tripData.setPickupAddr(addr);
				}
				_tripData.setSite(_mapData.getSite());
				_tripData.setServerIP(_mapData.getServerIP());
				_tripData.setFleetId(_mapData.getFleetId());
				_tripData.setNotes(_mapData.getNotes());
			}
			else {
				DBTripData trip = db.getTripInfo(_tripNbr);
				_tripData = trip.createBookTrip();
				_tripData.setNotes(trip.getNotes());
				_mapData.setSite(trip.getSite());
				_mapData.setServerIP(trip.getServerIP());
				_mapData.setFleetId(trip.getFleetID());
			}
			db.close();
		}
		catch (SQLiteException e) {
			_tripData = new BookTripData("", "");
			Common.logError(e, "BookTripActivity.initInfo.db");
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.initInfo");
		}
	}
	
	/**
	 * Copies the booked trip into a DBTripData row and adds it to the local database. It then
	 * turns the shared progress into a success message that hides itself after 2000 ms.
	 */
	private void saveNewTrip() {
		TripData trip = _tripData.getReservation();

		DBTripData dbTrip = new DBTripData();
		dbTrip.setSite(_tripData.getSite());
		dbTrip.setServerIP(_tripData.getServerIP());
		dbTrip.setFleetID(_tripData.getFleetId());
		dbTrip.setTripNbr(trip.getTripNbr());
		dbTrip.setName(_tripData.getName());
		dbTrip.setPhone(_tripData.getPhone());
		dbTrip.setPickupStreet(_tripData.getPickupStreet());
		dbTrip.setPickupCityState(Common.getCityState(_tripData.getPickupAddr()));
		dbTrip.setPickupZipCode(_tripData.getPickupZip());
		dbTrip.setDropStreet(_tripData.getDropStreet());
		dbTrip.setDropCityState(Common.getCityState(_tripData.getDropAddr()));
		// Coordinates are stored as integer millionths of a degree, truncated toward zero: 38.5
		// becomes 38500000 and -77.25 becomes -77250000.
		dbTrip.setPickupLat((int)(_tripData.getPickupLat() * 1E6));
		dbTrip.setPickupLon((int)(_tripData.getPickupLon() * 1E6));
		dbTrip.setDropLat((int)(_tripData.getDropLat() * 1E6));
		dbTrip.setDropLon((int)(_tripData.getDropLon() * 1E6));
		dbTrip.setNotes(_tripData.getComments());
		dbTrip.setNbrPax(_tripData.getNbrPax());
		if (_fleet != null) {
			dbTrip.setBookingFee(_fleet.getBookingCharge());
		}
		// Only scheduled trips get a due time; now-trips leave it unset.
		if (!_tripData.isNowTrip()) {
			dbTrip.setDueDT(_tripData.getDateTime().getTimeInMillis());
		}
		dbTrip.setUpdateFrequency(trip.getUpdateFrequency());
		if (_fleet != null && !_fleet.isGetRatingSet()) {
			dbTrip.setDriverRating(0);
		}
		// Tip data is stored only for app payment. An empty tip percent in the user's settings is
		// replaced by the trip's default.
		if(_selectedPayment == _rbApp.getId()) {
			TipData tip = new TipData();
			tip.parseJSON(_user.getTipDataJSON());
			//use the trip's default tip if none is set in the user's settings
			if (tip.TipPercent.length() == 0) {
				tip.TipPercent = trip.getDefaultTip();
			}
			dbTrip.setTipDataJSON(tip.toJSON());
		}
		if (_paymentToken != null) {
			dbTrip.setPaymentToken(_paymentToken);
		}
		
		if (_coupon != null) {
			dbTrip.setCouponDataJSON(_coupon.toJSON().toString());
		}
		
		DBAdapter db = DBAdapter.getInstance(getApplicationContext());
		db.open();
		db.addTrip(dbTrip);
		db.close();

		_dlgProgress.updateMessage("Reservation Successful");
		_dlgProgress.showCheckmark();
		_dlgProgress.autoHideAfterTimeout(2000L);
	}
	
	/**
	 * Selects child 1, the first pricing row after the header, as the car type. It updates the
	 * trip and map fleet ids and scrolls to the top, and with no rows it does nothing.
	 */
	private void setDefaultPriceSelected() {
		try {
			View row = ((TableLayout)findViewById(R.id.tablePricingMatrix)).getChildAt(1);
			if (row != null) {
				row.setBackgroundColor(_colorCarSelected);
				PricingData data = (PricingData)row.getTag();
				_tripData.setFleetId(data.FleetId);
				_mapData.setFleetId(data.FleetId);
				_selectedRow = (TableRow)row;
				ScrollView scroll = (ScrollView)findViewById(R.id.scrollView1);
				scroll.scrollTo(0, 0);
			}
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivtiy.setDefaultPriceSelected");
		}
	}
	
	/**
	 * Opens the map for the drop address with the estimate flag set, so onActivityResult queues a
	 * fare estimate when the address comes back.
	 */
	private void setDropAddr() {
		Intent intent = new Intent(BookTripActivity.this, MapActivity.class);
		_mapData.setDisplayType(MapData.DisplayType.DROP);
		_mapData.setDoEstimate(true);
		intent.putExtra("com.norrador.taxiapp.mapdata", _mapData);
		intent.putExtra("com.norrador.taxiapp.pkupaddr", _tripData.getPickupAddr());
		intent.putExtra("com.norrador.taxiapp.dropaddr", _tripData.getDropAddr());
		startActivityForResult(intent, REQUEST_CODE_DROP);
	}
	
	/**
	 * Reloads cards and accounts for the user's phone digits and site, recomputes premium and
	 * decides which payment button to check. Cab is the fallback when no usable default exists.
	 */
	private void setPremiumStatus() {
		int rbId = _rbCab.getId();
		
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			_cards = db.getCreditCards();
			_accounts = db.getAccounts(Common.getDigits(_user.getUserPhone()), AccountInfo.getSiteByIP(_mapData.getServerIP()));
			//premium needs a complete profile, a verified phone and at least one card
			_bPremium = _user.isProfileEntered() && _user.isDevicePhoneVerified() && _cards.size() > 0;
			db.close();
			
			if (!_bPremium) {
				_coupon = null;
			}
			
			String defaultId = _user.getDefaultPayment();
			String tempChargeNbr = null, tempPaymentToken = null;
			if (defaultId.length() > 0) {
				// A default beginning with "acct|" names an account. The five-character prefix is
				// cut off, so "acct|12345" gives charge number 12345, and it is used only if the
				// user has accounts. Any other non-empty default is a card token, used only for
				// premium users.
				if (defaultId.startsWith("acct|")) {
					if (_accounts.size() > 0) {
						rbId = _rbAccount.getId();
						tempChargeNbr = defaultId.substring(5);
					}
				}
				else if (_bPremium) {
					rbId = _rbApp.getId();
					tempPaymentToken = defaultId;
				}
				//else must be pay in cab (no id set), so use current default
			}
			
			_rbApp.setEnabled(_bPremium);
			_rbAccount.setEnabled(_accounts.size() > 0);
			
			int checkedId = _rbGroup.getCheckedRadioButtonId();
			//let setting change the radio group selection even if payment was changed if no option selected yet
			if (!_bPaymentChanged || checkedId == -1) {
				// The default identifiers are applied together with the button; when the user's
				// choice is kept, they stay as they were.
				_rbGroup.check(rbId);
				_chargeNbr = tempChargeNbr;
				_paymentToken = tempPaymentToken;
			}
			// Follows whatever is checked now, which may be -1.
			_selectedPayment = _rbGroup.getCheckedRadioButtonId();
		}
		catch (Exception e) {
			Common.logError(e, "BookTripActivity.setPremiumStatus");
		}
	}
	
	/**
	 * Pricing is shown only on TGI Select builds for a TGI fleet. The fetch is queued if no matrix
	 * exists. The trip takes the fleet of the chosen row or, on Red Select builds with none
	 * chosen, fleet K.
	 */
	private void setShowPricing() {
		if (Common.isTGISelectBuild() && Common.isTGIFleet(_tripData.getFleetId())) {
			_bShowPricing = true;
			if (_pricingMatrix == null) {
				_bGetPricing = true;
			}
			if (_selectedRow != null) {
				PricingData data = (PricingData)_selectedRow.getTag();
				_tripData.setFleetId(data.FleetId);
				_mapData.setFleetId(data.FleetId);
			}
			else if (Common.isRedSelectBuild()) {
				_tripData.setFleetId("K");
				_mapData.setFleetId("K");
			}
		}
		else {
			_bShowPricing = false;
		}
	}

	/**
	 * A year of 0 means no time has been set, so the picker opens at the current time; otherwise
	 * it opens at the trip's time.
	 */
	private void showSetDateDlg() {
		if (_tripData.getYear() == 0) {
			DlgDateTimePicker.getInstance(DLG_ID_SET_DATE_TIME, Calendar.getInstance()).show(getFragmentManager(), "dlg_date_time");
		}
		else {
			DlgDateTimePicker.getInstance(DLG_ID_SET_DATE_TIME, _tripData.getDateTime()).show(getFragmentManager(), "dlg_date_time");
		}
	}

	/**
	 * Runs one server request per instance, chosen by the task id. onPreExecute sets up progress
	 * on the UI thread, doInBackground calls WSHelper off it, and onPostExecute applies the
	 * response and continues the queued chain. Each instance is stored in _wsTask and executed
	 * once.
	 */
	private class WebServiceTask extends AsyncTask<Void, Void, WebResponse> {
		private static final int WS_TASK_ESTIMATE = 1;
		private static final int WS_TASK_RESERVATION = 2;
		private static final int WS_TASK_LOC_CODE = 3;
		private static final int WS_TASK_GET_COUPONS = 5;
		private static final int WS_TASK_GET_PRICING = 6;
		private static final int WS_TASK_FLEET_INFO = 7;
		private static final int WS_TASK_GEOCODE = 8;
		private static final int WS_TASK_CHECK_SERVICE = 9;
		
		/**
		 * Markers that doInBackground places in the response's extra info; onPostExecute checks
		 * them before the status code.
		 */
		private static final String NO_SERVICE = "noService";
		private static final String FOUND_FLEET = "foundFleet";
		private static final String NO_TOKEN = "noToken";
		/**
		 * Keys of the site-and-fleet response read by the service check.
		 */
		private static final String JSON_GET_SITE_NAME = "Site";
		private static final String JSON_GET_SITE_IP = "ServerIP";
		private static final String JSON_GET_SITE_FLEET = "Fleet";
		
		/**
		 * This task's own progress, created only for requests the user waits on. It stays null for
		 * coupons, geocode and the service check, which is how onPostExecute recognises a
		 * background request.
		 */
		private int _task;
		private DlgCustomProgress _pDlg;
		/**
		 * App button id captured on the UI thread for the reservation, so doInBackground compares
		 * ints instead of reading the view.
		 */
		private int _rbAppId;
		
		public WebServiceTask(int task) {
			_task = task;
			_pDlg = null;
		}
		
		@Override
		protected void onPreExecute() {
			switch(_task) {
			case WS_TASK_ESTIMATE:
				_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
				_pDlg.setMessage("Getting fare estimate...");
				break;

			// The reservation uses the shared _dlgProgress instead, so handleReservation can keep
			// it up for the success checkmark.
			case WS_TASK_RESERVATION:
				_dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_RESERVATION, false);
				_dlgProgress.setMessage("Reserving car...");
				_dlgProgress.setCancelable(false);
				_dlgProgress.show(getFragmentManager(), "dlg_progress");
				_rbAppId = _rbApp.getId();
				break;
				
			case WS_TASK_LOC_CODE:
				_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
				_pDlg.setMessage("Looking up location...");
				break;
				
			case WS_TASK_GET_COUPONS:
				break;

			case WS_TASK_GET_PRICING:
				_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
				_pDlg.setMessage("Getting pricing information...");
				break;
				
			case WS_TASK_FLEET_INFO:
				_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
				_pDlg.setMessage("Getting fleet information...");
				break;
				
			case WS_TASK_GEOCODE:
				break;
				
			case WS_TASK_CHECK_SERVICE:
				break;
				
			default:
				break;
			}
			if (_pDlg != null) {
				_pDlg.setCancelable(false);
				_pDlg.show(getFragmentManager(), "dlg_progress");
			}
		}
		
		@Override
		protected WebResponse doInBackground(Void... params) {
			WebResponse resp = null;
			
			// An exception is logged and whatever resp held at that point is returned: null if the
			// call threw before returning, or the earlier response if a later step threw.
			try {
				int respStatus;
				boolean bPremium = false;
				WSHelper ws = WSHelper.getInstance();
				
				switch(_task) {
				case WS_TASK_ESTIMATE:
					resp = ws.getFareEstimate(_tripData);
					break;
					
				case WS_TASK_RESERVATION:
					// Payment and coupon are copied into the trip just before sending; a coupon id
					// of 0 means none.
					_tripData.setChargeNbr(_chargeNbr);
					if (_coupon == null) {
						_tripData.setCouponId(0);
					}
					else {
						_tripData.setCouponId(_coupon.getRecId());
					}
					
					if (_selectedPayment == _rbAppId) {
						bPremium = true;
					}
					//always need to sent custId and paymentToken fields
					_tripData.setCustId("");
					_tripData.setPaymentToken("");
					// A customer id and token go only with app payment and a stored token; the tip
					// percent goes with any app payment.
					if (bPremium) {
						if (_paymentToken != null) {
							_tripData.setCustId(_user.getCustomerId());
							_tripData.setPaymentToken(_paymentToken);
						}
						TipData tip = new TipData();
						tip.parseJSON(_user.getTipDataJSON());
						_tripData.setTipPercent(tip.TipPercent);
					}
					//else completely do not include tip data

					_tripData.setEmail(_user.getUserEmail());
					_tripData.setLocId(_locCode);
					resp = ws.getReservation(_tripData, Common.getDigits(_user.getUserPhone()), bPremium, getApplicationContext());
					break;
					
				case WS_TASK_LOC_CODE:
					resp = ws.getLocationInfo(_tripData.getFleetId(), _locCode, _tripData.getServerIP());
					break;
					
				case WS_TASK_GET_COUPONS:
					DBAdapter db = DBAdapter.getInstance(getApplicationContext());
					db.open();
					ArrayList<CouponData> verifiedCoupons = db.getVerifiedCoupons();
					//mark user as 'in use' for merchant apps
					if (_user.getActivatedDTInMillis() == 0L) {
						_user.setActivatedDT(Calendar.getInstance().getTimeInMillis());
						db.updateUserInfo(_user);
					}
					db.close();
					// Only the codes of verified coupons are sent, along with the user and the
					// routing data.
					ArrayList<String> verifiedCodes = new ArrayList<String>();
					for (CouponData coupon : verifiedCoupons) {
						verifiedCodes.add(coupon.getCode());
					}
					resp = ws.getCoupons(_user, verifiedCodes, _mapData.getFleetId(), _mapData.getSite(), _mapData.getServerIP());
					break;
					
				case WS_TASK_GET_PRICING:
					// Fetches pricing for a fixed list of fleets from the trip's server.
					resp = ws.getPricingMatrix("R,P,K,Y,B", _tripData.getServerIP());
					break;
					
				case WS_TASK_FLEET_INFO:
					resp = ws.getFleetInfo(_tripData.getFleetId(), _tripData.getServerIP());
					break;
					
				case WS_TASK_GEOCODE:
					resp = ws.getGeocodeAddr(_tripData.getPickupStreet(), _tripData.getPickupCity(), _tripData.getPickupState());
					break;
				
				case WS_TASK_CHECK_SERVICE:
					// Looks up site and fleet by pickup zip. If both are found, the fleet is added
					// or updated locally and FOUND_FLEET is set. A site with no fleet marks
					// NO_SERVICE on hard-coded-fleet builds; other builds keep site and server and
					// replace the response with that site's fleet list, which onPostExecute
					// parses. No site marks NO_SERVICE.
					resp = ws.getSiteAndFleet(_tripData.getPickupZip());
					if (resp != null) {
						respStatus = resp.getRespStatus();
						if (respStatus == 200) {
							JSONObject obj = new JSONObject(resp.getRespData());
							String site = obj.optString(JSON_GET_SITE_NAME);
							if (site.length() > 0) {
								String ip = obj.optString(JSON_GET_SITE_IP);
								FleetData fleet = FleetData.parseData(obj.getJSONObject(JSON_GET_SITE_FLEET));
								if (fleet.getID().length() > 0) {
									db = DBAdapter.getInstance(getApplicationContext());
									db.open();
									if (db.getFleetData(fleet.getID()) == null) {
										db.addFleet(fleet);
									}
									else {
										db.updateFleetData(fleet);
									}
									db.close();
									resp.setExtraInfo(FOUND_FLEET);
									setInfo(fleet.getID(), site, ip);
								}
								else {
									//builds with a hard-coded fleet can't look up other fleets
									if (Common.getHardCodedFleet() != null) {
										resp.setExtraInfo(NO_SERVICE);
									}
									else {
										setInfo("", site, ip);
										resp = ws.getSiteFleet(ip, site, _tripData.getPickupZip());
									}
								}
							}
							else {
								resp.setExtraInfo(NO_SERVICE);
							}
						}
					}
					break;
				}
			}
			catch(Exception e) {
				Common.logError(e, "BookTripActivity.WebServiceTask.doInBackground");
			}
			
			return(resp);
		}

		/**
		 * Applies the result in order: extra info markers, then a 200 status per task, then a
		 * timeout, then other failures. A null response only fails the service check and geocode.
		 * Afterwards it shows the no-fleet message or continues the queue, and finally closes
		 * leftover progress.
		 */
		@Override
		protected void onPostExecute(WebResponse wr) {
			boolean bTimedOut = false, bShowNoFleetMsg = false, bHandlingReservation = false;
			
			try {
				if (_pDlg != null) {
					_pDlg.dismiss();
				}
				
				if (wr != null) {
					if (wr.getExtraInfo().equals(FOUND_FLEET)) {
						String fleetId = Common.getHardCodedFleet();
						// A found fleet is rejected when the build has a hard-coded fleet and the
						// trip ended up on a different one.
						if (fleetId != null && !_tripData.getFleetId().equals(fleetId)) {
							_bDoNextTask = false;
							showCheckServiceFailedDlg(true);
						}
						else {
							_dlgProgress.dismiss();
							_dlgProgress = null;
						}
					}
					else if (wr.getExtraInfo().equals(NO_SERVICE)) {
						_bDoNextTask = false;
						showCheckServiceFailedDlg(true);
					}
					else if (wr.getExtraInfo().equals(NO_TOKEN)) {
						showOkDlg("Request Ride", "Unable to request a ride. The selected credit card is missing critical information. Please do one of the following: 1) Try requesting ride again, 2) Select different payment option, or 3) Go to Payments, delete selected card, and add the card again.");
					}
					else if(wr.getRespStatus() == 200) {
						switch(_task) {
						case WS_TASK_ESTIMATE:
							_tripData.parseFareEstimate(wr.getRespData());
							updateFareEst(true);
							break;
							
						case WS_TASK_RESERVATION:
							bHandlingReservation = true;
							_tripData.parseReservation(wr.getRespData());
							handleReservation();
							break;
							
						case WS_TASK_LOC_CODE:
							// A location without an id means the code was not found. Otherwise the
							// pickup is rebuilt from it with a second line such as "Springfield,
							// IL 62701", its comments become the notes, and routing comes from
							// _mapData.
							LocationInfo locInfo = LocationInfo.parseLocInfo(new JSONObject(wr.getRespData()));
							if (locInfo.getLocationId().length() == 0) {
								_locCode = "";
								showOkDlg(R.string.dlg_title_loc_lookup, R.string.dlg_msg_loc_not_found);
							}
							else {
								Address addr = new Address(Locale.US);
								addr.setAddressLine(0, locInfo.getAddress());
								addr.setAddressLine(1, locInfo.getCity() + ", " + locInfo.getState() + " " + locInfo.getZip());
								addr.setPostalCode(locInfo.getZip());
								addr.setLatitude(locInfo.getLatitude());
								addr.setLongitude(locInfo.getLongitdue());
								
								_tripData.setPickupAddr(addr);
								_tripData.setNotes(locInfo.getComments());
								_tripData.setSite(_mapData.getSite());
								_tripData.setServerIP(_mapData.getServerIP());
								_tripData.setFleetId(_mapData.getFleetId());
								
								updateView();
							}
							break;
							
						case WS_TASK_GET_COUPONS:
							Common.getInstance().parseCouponData(wr.getRespData(), true);
							//if no coupon was set previously and now one is valid, try to set last coupon added first
							if (_coupon == null && _selectedPayment == _rbApp.getId()) {
								setLIFOCoupon();
							}
							break;

						case WS_TASK_GET_PRICING:
							JSONArray jArray = new JSONArray(wr.getRespData());
							if (_pricingMatrix == null) {
								_pricingMatrix = new ArrayList<PricingData>();
							}
							int n = jArray.length();
							for (int i = 0; i < n; i++) {
								PricingData pricing = PricingData.parseData(jArray.getJSONObject(i));
								if (pricing != null) {
									_pricingMatrix.add(pricing);
								}
							}
							//Red Select builds sort the list, others reverse it
							if (Common.isRedSelectBuild()) {
								Collections.sort(_pricingMatrix);
							}
							else {
								Collections.reverse(_pricingMatrix);
							}
							updateView();
							break;
							
						case WS_TASK_FLEET_INFO:
							// Fleets are added or updated locally, and doReqeustRide runs again;
							// since _bGetNewFleetInfo is already false, it now goes on to the
							// no-fleet, merchant or booking fee steps. An empty list shows the
							// no-fleet message instead.
							ArrayList<FleetData> fleets = Common.parseFleets(wr.getRespData());
							if (fleets.size() > 0) {
								DBAdapter db = DBAdapter.getInstance(getApplicationContext());
								db.open();
								ArrayList<FleetData> dbFleets = db.getFleets();
								for (FleetData fleetData : fleets) {
									if (dbFleets.contains(fleetData)) {
										db.updateFleetData(fleetData);
									}
									else {
										db.addFleet(fleetData);
									}
								}
								db.close();
								doReqeustRide();
							}
							else {
								bShowNoFleetMsg = true;
							}
							break;
							
						case WS_TASK_GEOCODE:
							// The first geocode result supplies the zip, and a parse failure or
							// empty result ends the check with the failure dialog. On success the
							// chain continues below, and the service check runs with the new zip.
							boolean bError = true;
							try {
								JSONArray geocodeResults = new JSONArray(wr.getRespData());
								if (geocodeResults.length() > 0) {
									locInfo = LocationInfo.parseGeoInfo(geocodeResults.getJSONObject(0));
									if (locInfo != null) {
										updateZipCode(locInfo.getZip());
										bError = false;
									}
								}
							}
							catch (JSONException e) {
								bError = true;
							}
							if (bError) {
								showCheckServiceFailedDlg(false);
								_bDoNextTask = false;
							}
							break;
							
						case WS_TASK_CHECK_SERVICE:
							// Reached when no marker was set, as with the site's fleet list. The
							// listed fleets are saved, and the first becomes the trip's fleet with
							// the current site and server; an empty list means no service.
							boolean bNoService = true;
							fleets = Common.parseFleets(wr.getRespData());
							if (fleets.size() > 0) {
								DBAdapter db = DBAdapter.getInstance(getApplicationContext());
								db.open();
								ArrayList<FleetData> dbFleets = db.getFleets();
								for (FleetData fleetData : fleets) {
									if (dbFleets.contains(fleetData)) {
										db.updateFleetData(fleetData);
									}
									else {
										db.addFleet(fleetData);
									}
								}
								db.close();
								//just use first fleet listed for this zip code - and set out info so lookup data is correct
								bNoService = false;
								setInfo(fleets.get(0).getID(), _tripData.getSite(), _tripData.getServerIP());
							}
							if (bNoService) {
								_bDoNextTask = false;
								showCheckServiceFailedDlg(true);
							}
							else {
								_dlgProgress.dismiss();
								_dlgProgress = null;
							}
							break;
						}
					}
					else if (wr.isTimedOut()) {
						//_pDlg is null = back-ground ws task, so don't ask; the coupons are such a task even
						//while the reservation's _dlgProgress is up
						if (_pDlg != null || (_dlgProgress != null && _task != WS_TASK_GET_COUPONS)) {
							// The timed-out task id is kept for Retry, and bTimedOut holds the
							// chain until the user answers the dialog.
							bTimedOut = true;
							_lastWSTask = _task;
							if (_dlgProgress != null) {
								_dlgProgress.dismiss();
								_dlgProgress = null;
							}
							DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_WS_TIMED_OUT, true);
							dlg.setTitle("Poor Internet Connection");
							dlg.setMessage("Request timed out, would you like to try again?");
							dlg.setPositiveBtnText("Retry");
							dlg.show(getFragmentManager(), "dlg_timed_out");
						}
					}
					else {
						// A toast appears only for requests the user waits on, then per-task
						// cleanup runs; a failed service check or geocode ends the screen through
						// the failure dialog.
						if (_pDlg != null || _task == WS_TASK_RESERVATION) {
							Toast.makeText(BookTripActivity.this, R.string.msg_ws_error, Toast.LENGTH_LONG).show();
						}
						switch(_task) {
						case WS_TASK_LOC_CODE:
							_locCode = "";
							break;
							
						case WS_TASK_FLEET_INFO:
							bShowNoFleetMsg = true;
							break;
							
						case WS_TASK_GEOCODE:
						case WS_TASK_CHECK_SERVICE:
							_bDoNextTask = false;
							showCheckServiceFailedDlg(false);
							break;
						}
					}
				}
				else {
					// With no response at all, only the service check and geocode react, ending
					// the screen through the failure dialog.
					if (_task == WS_TASK_CHECK_SERVICE || _task == WS_TASK_GEOCODE) {
						_bDoNextTask = false;
						showCheckServiceFailedDlg(false);
					}
				}

				if (bShowNoFleetMsg) {
					showOkDlg(R.string.btn_request_ride, R.string.dlg_msg_no_fleet);
				}
				else if (_bDoNextTask && !bTimedOut) {
					performNextTask();
				}
				
				// Any progress dialog still open is closed, except after a reservation response,
				// where handleReservation decides whether it stays up, after fleet info, whose
				// doReqeustRide may have opened the reservation's own, after the geocode, whose
				// service check goes on with it, and after the coupons, which run in the background
				// while Book It may have opened the reservation's.
				if (!bHandlingReservation && _task != WS_TASK_FLEET_INFO && _task != WS_TASK_GEOCODE && _task != WS_TASK_GET_COUPONS && _dlgProgress != null) {
					_dlgProgress.dismiss();
					_dlgProgress = null;
				}
			}
			catch(Exception e) {
				Common.logError(e, "BookTripActivity.WebServiceTask.onPostExecute");
			}
		}
	}

	/**
	 * Holds the activity weakly so a pending address lookup doesn't keep it alive. Only
	 * CALLBACK_GEOCODE, which carries SearchResults, is handled.
	 */
	static class CallbackHandler extends Handler {
		private final WeakReference<BookTripActivity> _ref;
		
		CallbackHandler(BookTripActivity ref) {
			_ref = new WeakReference<BookTripActivity>(ref);
		}
		
		/**
		 * Handles the device geocoder's pickup result. With no address or no service, it falls
		 * back to the server geocode task. A zip is stored and performNextTask runs again, which
		 * now starts the service check. An address without a zip fails the check.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				SearchResults results;
				BookTripActivity ref = _ref.get();
				
				switch (msg.what) {
				case MyLocation.CALLBACK_GEOCODE:
					results = (SearchResults)msg.obj;
					if (results.isServiceNotAvialable() || results.getAddressCount() == 0) {
						ref._wsTask = ref.new WebServiceTask(WebServiceTask.WS_TASK_GEOCODE);
						ref._wsTask.execute((Void)null);
					}
					else {
						Address addr = results.getAddresses().get(0);
						String zip = addr.getPostalCode();
						if (zip != null) {
							ref.updateZipCode(zip);
							ref.performNextTask();
						}
						else {
							ref.showCheckServiceFailedDlg(false);
						}
					}
					break;
						
				}
			}
			catch (Exception e) {
				Common.logError(e, "BookTripActivity.CallbackHandler.handleMessage");
			}
		}
	}
}
