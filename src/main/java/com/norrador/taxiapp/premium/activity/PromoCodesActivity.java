/*
 * Shows the user's promo codes, lets them type a new code to verify on the server, and can return
 * a chosen coupon to the caller or attach one to an existing trip. onCreate reads the intent
 * extras and builds the lists from the local database and the shared Common store. onResume may
 * then start a fetch. Without a trip, the fetch runs from a location fix through a reverse geocode
 * to a zip and state, then a fleet and site lookup, then the build-id coupon request; with a trip,
 * it fetches that trip's coupons. Each request runs in a WebServiceTask whose onPostExecute starts
 * the next step or refreshes the lists. The steps share _zip, _fleetId, _site, _stillValid,
 * _verifiedCodes and the _dlgProgress dialog.
 */
package com.norrador.taxiapp.premium.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CustomButton;
import com.norrador.taxiapp.premium.custom.CustomEditText;
import com.norrador.taxiapp.premium.custom.CustomTextView;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.FleetData;
import com.norrador.taxiapp.premium.data.LocationInfo;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.SearchResults;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.DlgPromoCode;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.LocListener;
import com.norrador.taxiapp.premium.util.MyLocManager;
import com.norrador.taxiapp.premium.util.MyLocation;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the row touch, checkbox, dialog and location listener interfaces itself, so rows,
 * checkboxes, dialogs and location updates all call back into this one instance and share the
 * fields below.
 */
public class PromoCodesActivity extends NewBaseActivity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
                                                                    OnDialogActionListener, LocListener
{
   /**
    * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
    */
   private final static int REQUEST_GPS_PERMISSION = 100;
   /**
    * Dialog ids passed to the dialog factories and handed back as nDlgID in onDialogAction. Each
    * must stay distinct for the switch there to route correctly.
    */
   private final static int DLG_ID_PROGRESS_GET_COUPONS = 1;
   private final static int DLG_ID_PROGRESS_GET_TRIP_COUPONS = 2;
   private final static int DLG_ID_PROGRESS_VERIFY = 3;
   private final static int DLG_ID_PROGRESS_SET_TRIP_COUPON = 4;
   private final static int DLG_ID_GPS_DISABLED = 5;
   private final static int DLG_ID_DELINED_PERMISSION = 6;
   private final static int DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION = 7;
   /**
    * Shown both when the server's message contains "apologize" and when the local group-name check
    * finds another verified coupon in the same group.
    */
   private final static String SAME_GROUP_MSG = "Sorry, but you've already redeemed a different promo code that is part of the same promotion.";
   /**
    * Coupons usable in the current context, drawn as normal rows and, in selection mode, with a
    * checkbox.
    */
   private ArrayList<CouponData> _coupons;
   /**
    * Dimmed, non-selectable rows: coupons for another fleet or site, and verified coupons that no
    * server list returned.
    */
   private ArrayList<CouponData> _otherCoupons;
   /**
    * Reloaded from the database on each updateCouponLists call, and read by doApply, the group
    * check and the still-valid pruning.
    */
   private ArrayList<CouponData> _verifiedCoupons;
   /**
    * Filled by getCouponsAt with the coupons each host reports as still valid. onPostExecute keeps
    * a verified coupon in the database only if it appears here.
    */
   protected ArrayList<CouponData> _stillValid;
   private View _parent;
   private CustomTextView _lblChoosePromo;
   private LinearLayout _layoutCodes;
   protected CustomEditText _txtCode;
   private CustomButton _btnApply;
   /**
    * Results of the geocode and fleet lookup steps. _zip starts as "", and a null _fleetId means
    * the build-id list is not split into local and other.
    */
   protected String _zip;
   protected String _fleetId;
   protected String _site;
   /**
    * Codes of the verified coupons, sent with the coupon fetch requests. It is rebuilt only when
    * there is no map data.
    */
   private ArrayList<String> _verifiedCodes;
   /**
    * Pressed-row highlight: white darkened by a factor of 0.15 through Common.colorDarker.
    */
   private int _colorSelected;
   /**
    * Set from the intent. When true, rows get checkboxes and doFinish returns the selected coupon
    * to the caller.
    */
   private boolean _bAllowSelection;
   /**
    * Current choice, or null for none. It can come from the intent, the trip's stored coupon, a
    * checkbox, or a code selected after a verify-and-check.
    */
   private CouponData _selectedCoupon;
   protected MapData _mapData;
   protected DBTripData _trip;
   /**
    * True while populateViews rebuilds rows, so the checkbox changes it makes do not feed back
    * into onCheckedChanged.
    */
   private boolean _bUpdatingViews;
   /**
    * Latest task started. Each new request overwrites it, and dialog cancel handlers cancel
    * whatever it holds at that moment.
    */
   private WebServiceTask _wsTask;
   private CallbackHandler _callback;
   private MyLocation _myLoc;
   private Location _currentLoc;
   /**
    * Shared progress dialog for the location, geocode, fleet and build-coupon chain. Null means no
    * such dialog, and CallbackHandler drops geocoder results while it is null.
    */
   private DlgCustomProgress _dlgProgress;
   /**
    * Decided once in onCreate and consumed by the first onResume, so the fetch is not repeated on
    * later resumes.
    */
   private boolean _bGetCoupons;
   /**
    * Code to preselect after a verify-and-check creates a coupon. updateCouponLists matches it
    * against the local list.
    */
   private String _selectThisCode;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Any exception in setup, such as unparsable trip coupon JSON, is logged. The activity stays
      // open with whatever was set before the failure.
      try
      {
         setContentView(R.layout.activity_promo_codes);

         Intent intent = getIntent();
         _mapData = intent.getParcelableExtra("com.norrador.taxiapp.mapdata");
         _selectedCoupon = intent.getParcelableExtra("com.norrador.taxiapp.coupon");
         _bAllowSelection = intent.getBooleanExtra("com.norrador.taxiapp.allowselect", false);
         // Missing extra gives 0, which means no trip. A positive number puts the screen in
         // edit-trip mode.
         int nTripNbr = intent.getIntExtra("com.norrador.taxiapp.tripnbr", 0);
         _trip = null;

         if (nTripNbr > 0) {
             // The database is opened just for this single read and closed at once.
             DBAdapter dbAdapter = DBAdapter.getInstance(getApplicationContext());
             dbAdapter.open();
             _trip = dbAdapter.getTripInfo(nTripNbr);
             dbAdapter.close();

             // An unknown trip number ends the activity before any view is wired or list is built.
             if (_trip == null) {
                 finish();
                 return;
             }

             // Trip mode swaps Close for Cancel and Update: Cancel leaves without a result, and
             // Update sends the change to the server.
             findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
             findViewById(R.id.btnCancel).setOnClickListener(this);
             findViewById(R.id.btnUpdate).setOnClickListener(this);
             findViewById(R.id.lblInstruction).setVisibility(View.GONE);

             // The trip's stored coupon becomes the selection and replaces any coupon passed in
             // the intent. An empty JSON string leaves the intent's value.
             if (_trip.getCouponDataJSON().length() > 0)
                _selectedCoupon = CouponData.parseData(new JSONObject(_trip.getCouponDataJSON()));
         } else {
             findViewById(R.id.btnClose).setOnClickListener(this);
             findViewById(R.id.btnCancel).setVisibility(View.INVISIBLE);
             findViewById(R.id.btnUpdate).setVisibility(View.INVISIBLE);
         }

         // Shared state is reset only after the trip branch, so _selectedCoupon keeps the value
         // chosen above.
         _dlgProgress = null;
         _zip = "";
         _fleetId = null;
         _site = null;
         _coupons = new ArrayList<>();
         _otherCoupons = new ArrayList<>();
         _stillValid = new ArrayList<>();
         _verifiedCodes = new ArrayList<>();
         _selectThisCode = null;
         _colorSelected = Common.colorDarker(Color.WHITE, 0.15);
         _bUpdatingViews = false;
         _wsTask = null;
         _myLoc=MyLocation.getInstance();
         // The handler receives MyLocation's reverse-geocode result and continues the coupon
         // chain.
         _callback = new CallbackHandler(this);

         _parent = findViewById(R.id.layoutParent);
         _lblChoosePromo = (CustomTextView) findViewById(R.id.lblChoosePromo);
         _layoutCodes = (LinearLayout) findViewById(R.id.layoutPromoCodes);
         _txtCode = (CustomEditText) findViewById(R.id.txtPromoCode);
         _btnApply = (CustomButton) findViewById(R.id.btnApplyPromo);
         if (!_bAllowSelection)
             _lblChoosePromo.setText(R.string.txt_my_promo_codes);

         // Apply is enabled only when the trimmed text is non-empty. For example, "  " disables it
         // and " ab " enables it.
         _txtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
               String txt = _txtCode.getText().toString().trim();

               if (txt.length() > 0) {
                  _btnApply.setEnabled(true);
               } else {
                  _btnApply.setEnabled(false);
               }
            }
         });

         findViewById(R.id.btnApplyPromo).setOnClickListener(this);

         Common common = Common.getInstance();
         _bGetCoupons = false;

         // With map data, nothing is fetched here. A trip fetches only when
         // Common.shouldUpdateCoupons() says so, and no trip always fetches. The fetch itself
         // waits for onResume.
         if (_mapData == null) {
            if (_trip != null && common.shouldUpdateCoupons()) {
               _bGetCoupons = true;
            } else if (_trip == null) {
               _bGetCoupons = true;
            }
         }

         //Populate "My Promo Codes" list now, it gets refreshed again once coupons have been updated on WebService
         updateCouponLists();
      } catch (Exception e) {
         Common.logError(e, "PromoCodesActivty");
      }
   }

   @Override
   public void onBackPressed()
   {
      // Back acts like Close, so in selection mode the current choice is still returned.
      doFinish();
   }

   @Override
   protected void onPause()
   {
      try {
         // Stops location callbacks while the screen is not in front. onResume registers the
         // listener again.
         MyLocManager.getInstance().removeLocListener(this);
      } catch (Exception e) {
         Common.logError(e, "PromoCodesActivity.onPause");
      }

      super.onPause();
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      fb_setScreenName("PromoCodes");
      // Registered before the fetch below, because doGetCoupons may start location updates that
      // report through onLocUpdated.
      MyLocManager.getInstance().addLocListener(this);

      if (_bGetCoupons) {
         // Cleared before starting, so the fetch runs only on the first resume after onCreate.
         _bGetCoupons = false;

         // No trip starts the location-based chain. A trip fetches coupons for that trip's fleet,
         // site and server.
         if (_trip == null) {
            doGetCoupons();
         } else {
             _wsTask = (new WebServiceTask(WebServiceTask.WS_TASK_GET_TRIP_COUPONS));
             _wsTask.execute((Void)null);
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
   {
      if (requestCode == REQUEST_GPS_PERMISSION) {
         // Granted: start location updates, whose fixes reach onLocUpdated and then getZip, which
         // shows the progress dialog.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MyLocManager locManager = MyLocManager.getInstance();

            locManager.startUpdates(getApplicationContext(), true);
         } else {
            DlgOKCancel dlg;

            // If Android will still show the rationale, the dialog's OK asks again. Otherwise the
            // user chose not to be asked, and OK opens the app's settings screen.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
               dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_PERMISSION, true);
               dlg.setMessage("Permission to access your device's location is needed to show which promo codes are valid for your current location. Please grant permission.");
            } else {
               dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION, true);
               dlg.setPositiveBtnText("Change Permission");
               dlg.setMessage("Permission to access your device's location is needed to show which promo codes are valid for your current location. Go in to the app's permissions and change the Location setting.");
            }

            dlg.setTitle("App Permission");
            dlg.show(getFragmentManager(), "dlg_permission");
         }
      }
   }

   @Override
   public void onClick(View v)
   {
      // Close returns the selection through doFinish, while Cancel ends without setting a result.
      switch (v.getId()) {
         case R.id.btnClose:
            doFinish();
            break;
         case R.id.btnCancel:
            finish();
            break;
         case R.id.btnUpdate:
            doUpdate();
            break;
         case R.id.btnApplyPromo:
            doApply();
            break;
      }
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   {
      // Ignores changes fired by cb.setChecked inside populateViews. A user tick sets the
      // selection and an untick clears it; the rebuild then leaves at most the chosen box checked.
      // For example, ticking B while A is checked sets B and redraws with only B ticked.
      if (!_bUpdatingViews) {
         Object obj = buttonView.getTag();

         try {
            if (isChecked)
               _selectedCoupon = (CouponData) obj;
            else
               _selectedCoupon = null;

            populateViews();
         } catch (Exception e) {
            Common.logError(e, "PromoCodesActivity.onCheckedChanged");
         }
      }
   }

   @Override
   public boolean onTouch(View v, MotionEvent event)
   {
      boolean bHandled = false;
      Object obj = v.getTag();

      // Only rows tagged with a CouponData are handled: the selectable info area, plain rows and
      // dimmed rows.
      if (obj != null && obj instanceof CouponData) {
         CouponData coupon = (CouponData) obj;

         if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bHandled = true;

            // Press highlight: selectable rows tint their whole container, dimmed selectable rows
            // (which have a stored background colour) turn white, and other rows take the darker
            // colour.
            if (coupon.getContainerView() != null)
               coupon.getContainerView().setBackgroundColor(_colorSelected);
            else if (coupon.getBgColor() != 0)
               v.setBackgroundColor(Color.WHITE);
            else
               v.setBackgroundColor(_colorSelected);
         } else if (event.getAction() == MotionEvent.ACTION_UP) {
            bHandled = true;

            // Release restores the colour the press changed. A dimmed row gets its stored grey
            // back.
            if (coupon.getContainerView() != null)
               coupon.getContainerView().setBackgroundColor(Color.WHITE);
            else if (coupon.getBgColor() != 0)
               v.setBackgroundColor(coupon.getBgColor());
            else
               v.setBackgroundColor(Color.WHITE);

            // The detail dialog opens only if the finger lifts inside the row, so sliding off and
            // releasing shows nothing.
            if (Common.pointWithinView(v, event.getX(), event.getY())) {
               DlgPromoCode.getInstance(coupon).show(getFragmentManager(), "dlg_coupon");
            }
            v.performClick();
         } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel restores the colour like a release but never opens the dialog.
            bHandled = true;

            if (coupon.getContainerView() != null)
               coupon.getContainerView().setBackgroundColor(Color.WHITE);
            else if (coupon.getBgColor() != 0)
               v.setBackgroundColor(coupon.getBgColor());
            else
               v.setBackgroundColor(Color.WHITE);
         }
      }

      // True for down, up and cancel on coupon rows, false for moves and untagged views.
      return bHandled;
   }

   @Override
   public void onDialogAction(int nDlgID, int nAction, int nExtra)
   {
      switch (nDlgID) {
         case DLG_ID_PROGRESS_GET_COUPONS:
            // The shared progress dialog was cancelled. Nulling it makes CallbackHandler ignore a
            // late geocoder result; location updates and the running task are stopped.
            _dlgProgress = null;
            MyLocManager.getInstance().stopUpdates();

            if (_wsTask != null)
               _wsTask.cancel(true);
            break;
         case DLG_ID_PROGRESS_GET_TRIP_COUPONS:
            //Cancel button clicked, cancel web service task
            if (nAction != ACTION_OK) {
               _wsTask.cancel(true);
            }
            break;
         case DLG_ID_PROGRESS_VERIFY:
            //Reload coupons on OK, otherwise cancel web service task
            if (nAction == ACTION_OK)
               updateCouponLists();
            else
               _wsTask.cancel(true);
            break;
         case DLG_ID_PROGRESS_SET_TRIP_COUPON:
            // This dialog is not cancelable. It closes after the success checkmark times out, then
            // reports success to the caller and ends the activity.
            setResult(RESULT_OK);
            finish();
            break;
         case DLG_ID_GPS_DISABLED:
            // OK opens the system location settings so location services can be turned on.
            if (nAction == ACTION_OK)
               startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            break;
         case DLG_ID_DELINED_PERMISSION:
            if (nAction == ACTION_OK) //clicked continue
               requestLocationPermission();
            break;
         case DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION:
            if (nAction == ACTION_OK) {//clicked continue, take them to settings
               // Opens this package's app-details screen, where the location permission can be
               // changed by hand.
               Intent intent = new Intent();
               intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
               Uri uri = Uri.fromParts("package", getPackageName(), null);

               intent.setData(uri);
               startActivity(intent);
            }
            break;
      }
   }

   @Override
   public Activity getActivity()
   {
      // Supplies this activity through the LocListener interface.
      return this;
   }

   @Override
   public void onLocUpdated(Location loc)
   {
      // A fix better than 71 m is used at once. A worse one is used only after 15000 ms of
      // updates, which are then stopped. For example, 120 m at 8000 ms is ignored, but 120 m at
      // 16000 ms is used.
      boolean bGetZip = false;
      _currentLoc = loc;
      MyLocManager locManager = MyLocManager.getInstance();

      if (_currentLoc.getAccuracy() < 71) {
         bGetZip = true;
      } else if (locManager.getTimeSinceStart() > 15000) {
         bGetZip = true;
         locManager.stopUpdates();
      }

      if (bGetZip)
         getZip();
   }

   @Override
   public void onServiceConnected()
   {
      // Shows the shared progress dialog; showProgressDlg creates it only if none is open.
      showProgressDlg();
   }

   protected void closeProgressDlg()
   {
      // Nulling the field lets showProgressDlg create a fresh dialog and makes CallbackHandler
      // drop pending geocoder results.
      if (_dlgProgress != null) {
         _dlgProgress.dismiss();
         _dlgProgress = null;
      }
   }

   protected void updateCouponLists()
   {
      // Rebuilds both lists from scratch in one of three modes. With map data, shared coupons are
      // split by isForOtherFleet. With no trip, build-id coupons are split by isLocalCoupon when a
      // fleet is known. With a trip, shared coupons are split by fleet. populateViews runs at the
      // end even if an exception was logged.
      try {
         _coupons.clear();
         _otherCoupons.clear();

         DBAdapter dbAdapter = DBAdapter.getInstance(getApplicationContext());
         dbAdapter.open();
         // Verified coupons are reloaded each time, so a coupon just saved by a verify step
         // appears in the lists.
         _verifiedCoupons = dbAdapter.getVerifiedCoupons();
         dbAdapter.close();

         if (_mapData != null) {
            ArrayList<CouponData> coupons = Common.getInstance().getCoupons();

            for (CouponData coupon : coupons) {
               if (coupon.isForOtherFleet()) {
                  _otherCoupons.add(coupon);
               } else {
                  _coupons.add(coupon);
               }
            }

            //Select this code if it should be selected
            if (_selectedCoupon == null && _selectThisCode != null) {
               // Preselection happens only while nothing is selected, and it matches the code
               // exactly and case-sensitively, unlike doApply's case-insensitive checks.
               for (CouponData coupon : _coupons) {
                  if (coupon.getCode().equals(_selectThisCode)) {
                     _selectedCoupon = coupon;
                     break;
                  }
               }
            }

            //Still a chance that an expired or otherwise invalid coupon was entered, so make sure to add these to other
            //list
            for (CouponData coupon : _verifiedCoupons) {
               // contains relies on CouponData.equals, so a verified coupon already in either list
               // is not added twice.
               if (!_coupons.contains(coupon)
                       && !_otherCoupons.contains(coupon)) {
                  _otherCoupons.add(coupon);
               }
            }
         } else {
            if (_trip == null) {
               ArrayList<CouponData> coupons = Common.getInstance().getBuildIdCoupons();

               if (coupons != null) {

                  // With no fleet found yet there is no local/other split, and every build-id
                  // coupon is treated as local.
                  if (_fleetId != null) {
                     for (CouponData coupon : coupons) {
                        if (isLocalCoupon(coupon))
                           _coupons.add(coupon);
                        else
                           _otherCoupons.add(coupon);
                     }
                  } else {
                     _coupons.addAll(coupons);
                  }
               }
            } else {
               ArrayList<CouponData> coupons = Common.getInstance().getCoupons();

               if (_trip != null) {
                  for (CouponData coupon : coupons) {
                     if (coupon.isForOtherFleet())
                        _otherCoupons.add(coupon);
                     else
                        _coupons.add(coupon);
                  }
               } else {
                  _coupons.addAll(coupons);
               }
            }

            // The code list sent on the next fetch is rebuilt from the verified coupons just
            // loaded.
            _verifiedCodes.clear();

            for (CouponData coupon : _verifiedCoupons) {
               _verifiedCodes.add(coupon.getCode());

               // Only the no-trip mode adds verified coupons missing from the server lists. In
               // trip mode they contribute only their codes.
               if (_trip == null) {
                  if (_fleetId != null) {
                     if (!_coupons.contains(coupon)
                             && !_otherCoupons.contains(coupon)) {
                        if (isLocalCoupon(coupon))
                           _coupons.add(coupon);
                        else
                           _otherCoupons.add(coupon);
                     }
                  } else if (!_coupons.contains(coupon)) {
                     //There could be a case where coupon is still in _verifiedCoupons record but is gone from server lists
                     //Make sure it isn't added to other list here, there is no other list if _fleetId is not provided
                     _coupons.add(coupon);
                  }
               }
            }
         }

         // Both lists are ordered by site id, then fleet id, through CouponComparator.
         if (_coupons.size() > 1)
            Collections.sort(_coupons, new CouponComparator());

         if (_otherCoupons.size() > 1)
            Collections.sort(_otherCoupons, new CouponComparator());
      } catch (Exception e) {
         Common.logError(e, "PromoCodesActivity.updateCouponLists");
      }

      // Runs even after an exception above, so the screen shows whatever the lists hold.
      populateViews();
   }

   //////////////////////////////////////////////////////////////////////////
   // Private Class Methods
   //////////////////////////////////////////////////////////////////////////
   private void doApply()
   {
      try {
         // The typed code is matched case-insensitively against local, other and verified coupons.
         // For example, "save10" counts as already applied when "SAVE10" is listed, and no request
         // is made.
         boolean bExists = false;
         String code = _txtCode.getText().toString().trim();

         for (CouponData coupon : _coupons) {
            if (coupon.getCode().equalsIgnoreCase(code)) {
               bExists = true;
               break;
            }
         }

         if (!bExists) {
            for (CouponData coupon : _otherCoupons) {
               if (coupon.getCode().equalsIgnoreCase(code)) {
                  bExists = true;
                  break;
               }
            }
         }

         if (!bExists) {
            for (CouponData coupon : _verifiedCoupons) {
               if (coupon.getCode().equalsIgnoreCase(code)) {
                  bExists = true;
                  break;
               }
            }
         }

         if (bExists) {
            showOkDlg("Promo Code", "Code has already been applied.");
         } else {
            hideKeyboard();

            // With map data, one verify-and-check call against the map's fleet, site and server is
            // made. Otherwise the code is verified against the build's host list.
            if (_mapData != null) {
               _wsTask = new WebServiceTask(WebServiceTask.WS_TASK_VERIFY_AND_CHECK_PROMO);
               _wsTask._code = code;
               _wsTask.execute((Void)null);
            } else {
               _wsTask = new WebServiceTask(WebServiceTask.WS_TASK_VERIFY_PROMO_CODE);
               _wsTask._code = code;
               _wsTask.execute((Void)null);
            }
         }
      } catch (Exception e) {
         Common.logError(e, "PromoCodesActivity.doApply");
      }
   }

   private void doFinish()
   {
      // In selection mode a result is set even when the coupon is null, which tells the caller
      // there is no coupon. Otherwise the activity ends with no result set.
      if (_bAllowSelection) {
         Intent data = new Intent();
         data.putExtra("com.norrador.taxiapp.coupon", _selectedCoupon);
         setResult(RESULT_OK, data);
      }
      finish();
   }

   private void doGetCoupons()
   {
      try {
         // With a recent fix, the zip lookup runs only if Common says the build-id coupons need
         // refreshing; otherwise the lists built in onCreate stand. With location services off, a
         // dialog offers the settings screen. Otherwise updates start with permission, or
         // permission is requested.
         MyLocManager locManager = MyLocManager.getInstance();

         if (locManager.hasRecentLocFix()) {
            if (Common.getInstance().shouldUpdateBuildIdCoupons()) {
               _currentLoc = locManager.getAccurateLocation();
               getZip();
            }
         } else if (!MyLocManager.isServiceEnabled(getApplicationContext())) {
            DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_GPS_DISABLED, true);
            dlg.setTitle(R.string.dlg_title_loc_services_disabled);
            dlg.setMessage(R.string.dlg_msg_loc_services_disabled_street_hail);
            dlg.setPositiveBtnText(R.string.title_settings);
            dlg.setCancelBtnText(R.string.btn_cancel);
            dlg.show(getFragmentManager(), "dlg_gps_disabled");
         } else {
            if (MyLocManager.hasLocationServicePermission(this)) {
               showProgressDlg();

               locManager.startUpdates(this, true);
            } else {
               requestLocationPermission();
            }
         }
      } catch (Exception e) {
         Common.logError(e, "PromoCodesActivity.doGetCoupons");
      }
   }

   private void doUpdate()
   {
      // An update is sent only when the selection differs from the trip's stored coupon: none to
      // some, some to none, or a different coupon. For example, empty trip JSON with nothing
      // selected leaves bDoUpdate false and just finishes.
      boolean bDoUpdate = false;

      try {
         //logic to determine if any changes were made that should be updated
         if (_trip.getCouponDataJSON().length() == 0 && _selectedCoupon != null) {
            bDoUpdate = true;
         } else if (_trip.getCouponDataJSON().length() > 0 && _selectedCoupon == null) {
            bDoUpdate = true;
         } else if (_trip.getCouponDataJSON().length() > 0) {
            CouponData coupon = CouponData.parseData(new JSONObject(_trip.getCouponDataJSON()));

            // Compared with CouponData.equals against a fresh parse of the stored JSON.
            if (!coupon.equals(_selectedCoupon))
               bDoUpdate = true;
            else
               bDoUpdate = false;
         }

         if (bDoUpdate) {
            _wsTask = new WebServiceTask(WebServiceTask.WS_TASK_SET_TRIP_COUPON);
            _wsTask.execute((Void)null);
         } else {
            finish();
         }
      } catch (Exception e) {
         Common.logError(e, "PromoCodesActivity.doUpdate");
      }
   }

   private void getZip()
   {
      // The dialog must be showing before the request, because CallbackHandler acts only while
      // _dlgProgress is non-null. The geocoder's answer arrives in CallbackHandler.handleMessage.
      showProgressDlg();

      _myLoc.setCurrentLocation(_currentLoc);
      _myLoc.getCurrentAddress(PromoCodesActivity.this, _callback);
   }

   private void hideKeyboard()
   {
      try {
         InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
         // Uses the root layout's window token to close the soft keyboard before a verify request
         // starts.
         imm.hideSoftInputFromWindow(_parent.getWindowToken(), 0);
      } catch (Exception e) {
         Common.logError(e, "PaymentActivity.hideKeyboard");
      }
   }

   //Logic for BuildId, need _fleetId to be set
   private boolean isLocalCoupon(CouponData coupon)
   {
      // A coupon with a fleet id is local only if it matches _fleetId. One without a fleet id is
      // matched by site, so _site must also be set. For example, fleet "" and site "S1" is local
      // when _site is "S1".
      return (coupon.getFleetId().length() > 0 ?
                  _fleetId.equals(coupon.getFleetId()) : _site.equals(coupon.getSiteId()));
   }

   private void requestLocationPermission()
   {
      // The answer comes back to onRequestPermissionsResult under REQUEST_GPS_PERMISSION.
      ActivityCompat.requestPermissions(PromoCodesActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS_PERMISSION);
   }

   private void showProgressDlg()
   {
      // Only one shared dialog is created. Its id makes a cancel stop location updates and the
      // running task in onDialogAction, and autoShowCancelBtn is given 45.
      if (_dlgProgress == null) {
         _dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_GET_COUPONS, false);
         _dlgProgress.setMessage("Updating List...");
         _dlgProgress.autoShowCancelBtn(45);
         _dlgProgress.show(getFragmentManager(), "dlg_progress");
      }
   }

   private void populateViews()
   {
      try {
         // The guard stays set for the whole rebuild and is cleared in finally, even if inflating
         // a row throws.
         _bUpdatingViews = true;
         _layoutCodes.removeAllViews();

         // With both lists empty only the heading is hidden. The rows were already removed above.
         if (_coupons.size() == 0 && _otherCoupons.size() == 0) {
            _lblChoosePromo.setVisibility(View.INVISIBLE);
         } else {
            _lblChoosePromo.setVisibility(View.VISIBLE);

            LayoutInflater li = LayoutInflater.from(this);

            for (CouponData coupon : _coupons) {
               View v;

               if (_bAllowSelection) {
                  v = li.inflate(R.layout.li_promo_code_select, _layoutCodes, false);
                  View clickableView = v.findViewById(R.id.layoutPromoInfo);
                  CheckBox cb = (CheckBox) v.findViewById(R.id.cbSelectPromoCode);

                  // The coupon keeps its row so onTouch can tint the whole row when its info area
                  // is pressed.
                  coupon.setContainerView(v);
                  clickableView.setTag(coupon);
                  clickableView.setOnTouchListener(this);
                  cb.setTag(coupon);
                  cb.setOnCheckedChangeListener(this);

                  // Restores the tick for the selected coupon. The guard flag keeps this from
                  // changing _selectedCoupon.
                  if (_selectedCoupon != null && _selectedCoupon.equals(coupon))
                     cb.setChecked(true);
               } else {
                  v = li.inflate(R.layout.li_promo_code, _layoutCodes, false);
                  v.setTag(coupon);
                  v.setOnTouchListener(this);
                  // A null container makes onTouch tint the touched row itself.
                  coupon.setContainerView(null);
               }

               CustomTextView txt = (CustomTextView) v.findViewById(R.id.txtPromoDesc);
               txt.setText(coupon.getDescription());
               CustomTextView txtRegion = (CustomTextView) v.findViewById(R.id.txtPromoRegion);
               txtRegion.setText(coupon.getRegionDesc());
               _layoutCodes.addView(v);
            }

            for (CouponData coupon : _otherCoupons) {
               // Other-fleet rows never get a container or a checkbox listener, so they cannot be
               // selected.
               coupon.setContainerView(null);
               View v;

               if (_bAllowSelection) {
                  v = li.inflate(R.layout.li_promo_code_select_dimmed, _layoutCodes, false);
                  // The stored grey lets onTouch restore this dimmed row's colour after a press.
                  coupon.setBgColor(getResources().getColor(R.color.light_gray_bg));
               } else {
                  v = li.inflate(R.layout.li_promo_code_dimmed, _layoutCodes, false);
               }

               v.setTag(coupon);
               v.setOnTouchListener(this);

               CustomTextView txt = (CustomTextView) v.findViewById(R.id.txtPromoDesc);
               txt.setText(coupon.getDescription());
               CustomTextView txtRegion = (CustomTextView) v.findViewById(R.id.txtPromoRegion);
               txtRegion.setText(coupon.getRegionDesc());
               _layoutCodes.addView(v);
            }
         }
      } catch (Exception e) {
         Common.logError(e, "PromoCodesActivity.populateViews");
      } finally {
         _bUpdatingViews = false;
      }
   }

   private void wsRevGeocode()
   {
      // Server-side reverse geocode from _currentLoc, used when the device geocoder returned no
      // zip.
      _wsTask = new WebServiceTask(WebServiceTask.WS_TASK_REV_GEOCODE);
      _wsTask.execute((Void)null);
   }

   protected void wsGetFleetSite(String strState)
   {
      // For this build, a hard-coded fleet and states VA, MD or DC skip the lookup, using the
      // fixed fleet and site and going straight to the coupon request. Any other state, including
      // "", uses the server lookup by _zip.
      if (Common.isTGIBuild() && Common.getHardCodedFleet() != null && (strState.equals("VA") ||
              strState.equals("MD") || strState.equals("DC"))) {
         //For these states use the hard-coded fleet instead of looking it up
         _fleetId = Common.getHardCodedFleet();
         _site = "TGI3251";
         wsGetBuildIdCoupons();
      } else {
         _wsTask = new WebServiceTask(WebServiceTask.WS_TASK_GET_FLEET_SITE);
         _wsTask.execute((Void)null);
      }
   }

   protected void wsGetBuildIdCoupons()
   {
      // The coupon request reads _fleetId, _verifiedCodes and the user. Its result is handled in
      // onPostExecute.
      _wsTask = new WebServiceTask(WebServiceTask.WS_TASK_GET_BUILD_COUPONS);
      _wsTask.execute((Void)null);
   }

   //////////////////////////////////////////////////////////////////////////
   // Private Inner Classes
   //////////////////////////////////////////////////////////////////////////
   private class CouponComparator implements Comparator<CouponData> {
      /**
       * Coupons are ordered by site id, then by fleet id; the sort keeps the list's order of equal ones.
       */
      @Override
      public int compare(CouponData left, CouponData right)
      {
         // String.compareTo is case-sensitive and lexicographic, so "B" sorts before "a" and "10"
         // before "9".
         int comp = left.getSiteId().compareTo(right.getSiteId());

         if (comp == 0) {
            comp = left.getFleetId().compareTo(right.getFleetId());
         }

         return comp;
      }
   }

   /**
    * Static, with a weak reference, so that queued geocoder messages hold no strong reference to
    * the activity.
    */
   private static class CallbackHandler extends Handler {
      private final WeakReference<PromoCodesActivity> _ref;

      CallbackHandler(PromoCodesActivity ref)
      {
         _ref = new WeakReference<>(ref);
      }

      @Override
      public void handleMessage(Message msg)
      {
         // Stays "" when the geocoder returns no address, and is passed on as such.
         String strState = "";

         try {
            PromoCodesActivity ref = _ref.get();

            // Only a reverse-geocode result is used, and only while the shared progress dialog is
            // still showing. Cancelling that dialog sets _dlgProgress to null, so a late geocoder
            // result is ignored.
            if (ref._dlgProgress != null  && msg.what == MyLocation.CALLBACK_REV_GEOCODE) {
               SearchResults results = (SearchResults) msg.obj;

               if (results != null && results.getAddressCount() > 0) {
                  ref._zip = results.getAddresses().get(0).getPostalCode();
                  // The city-state text is split on commas and the second part trimmed. For
                  // example, "Arlington, VA" gives "VA".
                  strState = Common.getCityState(results.getAddresses().get(0)).split(",")[1].trim();
               }

               // No zip falls back to the server geocode. A zip moves on to the fleet and site
               // lookup.
               if (ref._zip == null || ref._zip.length() == 0)
                  ref.wsRevGeocode();
               else
                  ref.wsGetFleetSite(strState);
            }
         } catch (Exception e) {
            Common.logError(e, "PromoCodesActivity.CallbackHandler.handleMessage");
         }
      }
   }

   /**
    * One task per request type. Inputs such as _code are set before execute; doInBackground writes
    * _errMsg, _failReason, _bCodeFound and _coupon, and onPostExecute reads them on the UI thread
    * and may start the next task in the chain.
    */
   private class WebServiceTask extends AsyncTask<Void, Void, WebResponse>
   {
      /**
       * Request kinds selecting the branches in onPreExecute, doInBackground and onPostExecute.
       */
      private final static int WS_TASK_GET_BUILD_COUPONS = 1;
      private final static int WS_TASK_VERIFY_PROMO_CODE = 2;
      private final static int WS_TASK_VERIFY_AND_CHECK_PROMO = 3;
      private final static int WS_TASK_GET_TRIP_COUPONS = 4;
      private final static int WS_TASK_SET_TRIP_COUPON = 5;
      private final static int WS_TASK_REV_GEOCODE = 6;
      private final static int WS_TASK_GET_FLEET_SITE = 7;

      /**
       * Keys read from the site-and-fleet lookup response.
       */
      private final static String JSON_GET_SITE_IP = "ServerIP";
      private final static String JSON_GET_SITE_NAME = "Site";
      private final static String JSON_GET_SITE_FLEET = "Fleet";
      /**
       * Markers put in the response's extra info by the fleet lookup. onPostExecute checks them
       * before the HTTP status.
       */
      private final static String FOUND_FLEET = "foundFleet";
      private final static String NO_FLEET = "noFleet";
      /**
       * Sentinel placed in _errMsg when a code was verified but no coupon was created.
       * onPostExecute clears it so the result counts as success.
       */
      private final static String PROMO_VERIFIED = "verified";

      private final int _task;
      private DlgCustomProgress _dlg;
      private String _code;
      private String _errMsg;
      private String _failReason;
      private boolean _bCodeFound;
      private CouponData _coupon;

      public WebServiceTask(int nTask)
      {
         _task = nTask;
         _dlg = null;
         _code = null;
         _errMsg = null;
         _failReason = null;
         _bCodeFound = false;
         _coupon = null;
      }

      @Override
      protected void onPreExecute()
      {
         // Only the verify, trip-fetch and set-trip tasks show their own dialog. Build-coupon,
         // geocode and fleet tasks rely on the shared _dlgProgress.
         switch (_task) {
            case WS_TASK_VERIFY_PROMO_CODE:
            case WS_TASK_VERIFY_AND_CHECK_PROMO:
               _dlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_VERIFY, false);
               _dlg.setMessage("Applying...");
               _dlg.show(getFragmentManager(), "dlg_progress_verify");
               break;
            case WS_TASK_GET_TRIP_COUPONS:
               _dlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_GET_TRIP_COUPONS, false);
               _dlg.setMessage("Updating List...");
               _dlg.show(getFragmentManager(), "dlg_progress_get_coupons");
               break;
            case WS_TASK_SET_TRIP_COUPON:
               _dlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS_SET_TRIP_COUPON, false);
               _dlg.setMessage("Updating Promo Code...");
               _dlg.setCancelable(false);
               _dlg.show(getFragmentManager(), "dlg_progress_set_coupon");
               break;
         }
      }

      @Override
      protected WebResponse doInBackground(Void... params)
      {
         WebResponse resp = null;
         String[] sIPs;

         try {
            WSHelper wsHelper = WSHelper.getInstance();

            // Host order depends on the build. The first host acts as the gate: unless it answers
            // 200, the multi-host tasks stop there.
            if (Common.isBNLBuild() || Common.isRideUnitedBuild()) {
               sIPs = new String[]{"promo-services.example", "203.0.113.10", "203.0.113.20"};
            } else if (Common.isTGIBuild()) {
               sIPs = new String[]{"203.0.113.20", "203.0.113.10", "promo-services.example"};
            } else {
               sIPs = new String[]{"203.0.113.10", "promo-services.example", "203.0.113.20"};
            }

            switch (_task) {
               case WS_TASK_GET_BUILD_COUPONS:
                  // The build-id list and _stillValid are rebuilt on each fetch from every host
                  // that answers. onPostExecute then keeps only the verified coupons in _stillValid.
                  Common.getInstance().resetBuildIdCoupons();
                  _stillValid.clear();

                  // The first coupon fetch stamps the user's activation time if it was never set
                  // (0) and saves it.
                  if (_user.getActivatedDTInMillis() == 0) {
                     _user.setActivatedDT(Calendar.getInstance().getTimeInMillis());
                     saveUserInfo();
                  }

                  // Only the first host's response is returned. Later hosts are queried only after
                  // a 200, their results are merged through getCouponsAt, and cancellation is
                  // checked between them.
                  resp = getCouponsAt(sIPs[0], wsHelper);

                  if (resp != null && resp.getRespStatus() == 200) {
                     if (!isCancelled())
                        getCouponsAt(sIPs[1], wsHelper);

                     if (!isCancelled())
                        getCouponsAt(sIPs[2], wsHelper);
                  }
                  break;
               case WS_TASK_VERIFY_PROMO_CODE:
                  // Hosts are tried in order until one reports the code as found. The phone number
                  // is reduced to digits first.
                  if (_code != null) {
                     String strPhone = Common.getDigits(_user.getUserPhone());
                     resp = verifyCodeAt(sIPs[0], strPhone, wsHelper);

                     if (resp != null && resp.getRespStatus() == 200) {
                        if (!isCancelled() && !_bCodeFound)
                           verifyCodeAt(sIPs[1], strPhone, wsHelper);

                        if (!isCancelled() && !_bCodeFound)
                           verifyCodeAt(sIPs[2], strPhone, wsHelper);
                     }
                  }
                  break;
               case WS_TASK_VERIFY_AND_CHECK_PROMO:
                  // A single call using the map's fleet, site and server. Its JSON body is parsed
                  // in onPostExecute.
                  if (_code != null)
                     resp = wsHelper.verifyAndCheckPromoCode(_code, _user.getCustomerId(), Common.getDigits(_user.getUserPhone()), _mapData.getFleetId(), _mapData.getSite(), _mapData.getServerIP());
                  break;
               case WS_TASK_GET_TRIP_COUPONS:
                  resp = wsHelper.getCoupons(_user, _verifiedCodes, _trip.getFleetID(), _trip.getSite(), _trip.getServerIP());
                  break;
               case WS_TASK_SET_TRIP_COUPON:
                  int nRecId = 0;

                  // Rec id 0 is sent when nothing is selected, asking the server to clear the
                  // trip's promo code.
                  if (_selectedCoupon != null)
                     nRecId = _selectedCoupon.getRecId();

                  resp = wsHelper.setTripPromoCode(_trip.getTripNbr(), nRecId, _trip.getServerIP());
                  break;
               case WS_TASK_REV_GEOCODE:
                  resp = wsHelper.getReverseGeocode(_currentLoc.getLatitude(), _currentLoc.getLongitude());
                  break;
               case WS_TASK_GET_FLEET_SITE:
                  resp = wsHelper.getSiteAndFleet(_zip);

                  // A non-empty site is stored. A non-empty fleet is stored and marked
                  // FOUND_FLEET. With no fleet and no hard-coded fleet, the site's own server is
                  // asked, and that answer replaces resp for the fleet list branch of
                  // onPostExecute. Otherwise NO_FLEET.
                  if (resp != null && resp.getRespStatus() == 200) {
                     JSONObject data = new JSONObject(resp.getRespData());
                     String sip = "";
                     String site = data.optString(JSON_GET_SITE_NAME);

                     if (site.length() > 0) {
                        _site = site;
                        sip = data.optString(JSON_GET_SITE_IP);
                        FleetData fleet = FleetData.parseData(data.getJSONObject(JSON_GET_SITE_FLEET));

                        if (fleet.getID().length() > 0) {
                           _fleetId = fleet.getID();
                           resp.setExtraInfo(FOUND_FLEET);
                        } else if (Common.getHardCodedFleet() == null) {
                           //Get fleet id mapped to zip from the site's server
                           resp = wsHelper.getSiteFleet(sip, site, _zip);
                        } else {
                           resp.setExtraInfo(NO_FLEET);
                        }
                     } else {
                        resp.setExtraInfo(NO_FLEET);
                     }
                  }

                  break;
            }
         } catch (Exception e) {
            Common.logError(e, "PromoCodesActivity.doInBackground");
         }

         // On an exception, resp keeps whatever had been assigned before it, possibly null.
         return resp;
      }

      @Override
      protected void onPostExecute(WebResponse resp)
      {
         try {
            // Fleet markers come first: FOUND_FLEET continues to the coupon request, and NO_FLEET
            // ends the chain by closing the shared dialog.
            if (resp != null && (resp.getExtraInfo().equals(FOUND_FLEET) || resp.getExtraInfo().equals(NO_FLEET))) {
               if (resp.getExtraInfo().equals(FOUND_FLEET))
                  wsGetBuildIdCoupons();
               else
                  closeProgressDlg();//No fleet mapped to this zip, so stop processing logic
            } else if (resp != null && resp.getRespStatus() == 200) {
               Common common = Common.getInstance();

               switch (_task) {
                  case WS_TASK_GET_BUILD_COUPONS: {
                     dismissDialog();
                     DBAdapter dbAdapter = DBAdapter.getInstance(getApplicationContext());
                     dbAdapter.open();

                     //Keep verified coupons the server still reports as valid, remove the rest
                     for (CouponData coupon : _verifiedCoupons) {
                        // Verified coupons the hosts still report are re-saved. The rest are
                        // deleted by code, and the lists are then rebuilt.
                        if (_stillValid.contains(coupon))
                           dbAdapter.addVerifiedCoupon(coupon);
                        else
                           dbAdapter.deleteVerifiedCoupon(coupon.getCode());
                     }

                     dbAdapter.close();
                     closeProgressDlg();
                     updateCouponLists();
                     break;
                  }
                  case WS_TASK_VERIFY_PROMO_CODE:
                     //Make sure exact code was found, otherwise display default error msg
                     if (!_bCodeFound && _errMsg == null) {
                        _errMsg = "Was unable to verify code, please try again later.";
                     }
                     //Make sure there isn't another code already applied with the same group name
                     if (_bCodeFound && _errMsg == null) {
                        // Blocks a code whose non-empty group name matches any verified coupon's
                        // group. For example, a new group "SPRING" with a stored "SPRING" coupon
                        // gives SAME_GROUP_MSG.
                        for (CouponData coupon : _verifiedCoupons) {
                           if (_coupon.getGroupName().length() > 0 && _coupon.getGroupName().equals(coupon.getGroupName())) {
                              _errMsg = SAME_GROUP_MSG;
                              break;
                           }
                        }
                     }

                     if (_errMsg != null) {
                        // A failure where no host recognised the code is always logged as
                        // "Not_Found".
                        if (!_bCodeFound)
                           _failReason = "Not_Found";

                        if (_failReason == null) {
                           fb_logButtonEvent("PromoCodes.Apply.Failed");
                        } else {
                           // The event name carries the reason, for example
                           // "PromoCodes.Apply.Failed.Expired".
                           fb_logButtonEvent("PromoCodes.Apply.Failed." + _failReason);
                        }

                        dismissDialog();
                        showOkDlg("Promo Code", _errMsg);
                     } else {
                        fb_logButtonEvent("PromoCodes.Apply.Success");
                        DBAdapter dbAdapter = DBAdapter.getInstance(getApplicationContext());
                        dbAdapter.open();
                        // The coupon is saved before the checkmark. The dialog then hides after
                        // 2000 ms, and its OK action reloads the lists in onDialogAction.
                        dbAdapter.addVerifiedCoupon(_coupon);
                        dbAdapter.close();

                        _txtCode.setText("");
                        _dlg.updateMessage("Applied");
                        _dlg.showCheckmark();
                        _dlg.setCancelable(false);
                        _dlg.autoHideAfterTimeout(2000);
                     }

                     break;
                  case WS_TASK_GET_TRIP_COUPONS:
                     dismissDialog();
                     // The trip's coupons are parsed into the shared store and the lists rebuilt
                     // from it.
                     common.parseCouponData(resp.getRespData(), true);
                     updateCouponLists();
                     break;
                  case WS_TASK_VERIFY_AND_CHECK_PROMO:
                     parseVerifyAndCheckResp(resp.getRespData());

                     if (_errMsg != null && _errMsg.equals(PROMO_VERIFIED)) {
                        _errMsg = null;//code was only verified, display without errors
                     } else if (_errMsg == null) {
                        // A created coupon is preselected once the lists reload. The selection is
                        // cleared because updateCouponLists preselects only when nothing is
                        // selected.
                        _selectThisCode = _code;
                        _selectedCoupon = null;
                     }

                     if (_errMsg == null) {
                        fb_logButtonEvent("PromoCodes.Apply.Success");
                        _txtCode.setText("");
                        _dlg.updateMessage("Applied");
                        _dlg.showCheckmark();
                        _dlg.setCancelable(false);
                        _dlg.autoHideAfterTimeout(2000);
                     } else {
                        if (_failReason == null)
                           fb_logButtonEvent("PromoCodes.Apply.Failed");
                        else
                           fb_logButtonEvent("PromoCodes.Apply.Failed." + _failReason);

                        dismissDialog();
                        showOkDlg("Promo Code", _errMsg);
                     }
                     break;
                  case WS_TASK_SET_TRIP_COUPON:
                     WSGenericRespData respData = WSGenericRespData.parseData(resp.getRespData());

                     if (respData.isSuccess()) {
                        // The trip's local copy stores the new coupon as JSON, or "" when it was
                        // removed. Closing the checkmark dialog then finishes with RESULT_OK.
                        if (_selectedCoupon == null)
                           _trip.setCouponDataJSON("");
                        else
                           _trip.setCouponDataJSON(_selectedCoupon.toJSON().toString());

                        DBAdapter dbAdapter = DBAdapter.getInstance(getApplicationContext());
                        dbAdapter.open();
                        dbAdapter.updateTripInfo(_trip);
                        dbAdapter.close();

                        _dlg.updateMessage("Promo Code Updated");
                        _dlg.showCheckmark();
                        _dlg.autoHideAfterTimeout(1500);
                     } else {
                        // Failure shows the server's message and leaves the trip record unchanged.
                        dismissDialog();
                        showOkDlg("Update Promo Code", respData.getErrorMsg());
                     }
                     break;
                  case WS_TASK_REV_GEOCODE:
                     String strState = "";
                     JSONArray jArray = new JSONArray(resp.getRespData());

                     // The first result supplies zip and state. If it has no zip, or the array is
                     // empty and _zip is still "", the chain ends.
                     if (jArray.length() > 0) {
                        LocationInfo info = LocationInfo.parseGeoInfo(jArray.getJSONObject(0));
                        _zip = info.getZip();
                        strState = info.getState();
                     }

                     if (_zip.length() > 0)
                        wsGetFleetSite(strState);
                     else
                        closeProgressDlg();
                     break;
                  case WS_TASK_GET_FLEET_SITE:
                     // Handles the site server's fleet answer: its first fleet becomes _fleetId.
                     // An empty list ends the chain.
                     ArrayList<FleetData> fleets = Common.parseFleets(resp.getRespData());

                     if (fleets.size() > 0) {
                        _fleetId = fleets.get(0).getID();
                        wsGetBuildIdCoupons();
                     } else {
                        closeProgressDlg();
                     }
                     break;
               }
            } else if (resp != null) {
               String strTitle;

               // Any other status closes both the shared and the task's own dialog. A timeout gets
               // a connection title; otherwise the title follows the task.
               closeProgressDlg();
               dismissDialog();

               if (resp.isTimedOut()) {
                  strTitle = "Poor Internet Connection";
               } else {
                  switch (_task) {
                     case WS_TASK_VERIFY_PROMO_CODE:
                     case WS_TASK_VERIFY_AND_CHECK_PROMO:
                        strTitle = "Promo Code";
                        break;
                     case WS_TASK_GET_BUILD_COUPONS:
                     case WS_TASK_GET_TRIP_COUPONS:
                     case WS_TASK_REV_GEOCODE:
                     case WS_TASK_GET_FLEET_SITE:
                        strTitle = "Update List";
                        break;
                     case WS_TASK_SET_TRIP_COUPON:
                        strTitle = "Update Promo Code";
                        break;
                     default:
                        strTitle = "Error";
                        break;
                  }
               }

               showOkDlg(strTitle, resp.getRespDescription());
            } else {
               // A null response, from an exception or a verify task with no code, only closes the
               // task's own dialog.
               dismissDialog();
            }
         } catch (Exception e) {
            Common.logError(e, "PromoCodesActivity.onPostExecute");
         }
      }

      private void dismissDialog()
      {
         // Nulling the field makes a second dismiss a no-op.
         if (_dlg != null) {
            _dlg.dismiss();
            _dlg = null;
         }
      }

      private WebResponse getCouponsAt(String ipAddr, WSHelper wsHelper)
      {
         // On 200, the host's build-id coupons are merged into the shared store and its
         // still-valid coupons appended. The response is returned whatever its status.
         WebResponse resp = wsHelper.getCouponsByBuildId(_user, _verifiedCodes, ipAddr);

         if (resp != null && resp.getRespStatus() == 200) {
            Common.getInstance().parseBuildIdCouponData(resp.getRespData());
            _stillValid.addAll(resp.getStillValidCoupons());
         }

         return resp;
      }

      private void parseVerifyAndCheckResp(String data)
      {
         // Verified true saves the coupon. Created true also adds the new coupon to the shared
         // store and counts as success; otherwise the result is PROMO_VERIFIED. Verified false
         // takes the server message and derives a reason from its wording. An "apologize" message
         // finally becomes the same-group error.
         try {
            JSONObject obj;

            try {
               obj = new JSONObject(data);
            } catch (JSONException e) {
               _errMsg = "Failed to parse promo code response.";
               return;
            }

            // getBoolean throws if "Verified" is missing, and the outer catch turns that into the
            // parse error.
            boolean bTemp = obj.getBoolean("Verified");

            if (bTemp) {
               _coupon = CouponData.parseData(obj.getJSONObject("VerifiedCoupon"));

               if (_coupon != null) {
                  DBAdapter dbAdapter = DBAdapter.getInstance(getApplicationContext());
                  dbAdapter.open();
                  dbAdapter.addVerifiedCoupon(_coupon);
                  dbAdapter.close();
               } else {
                  _errMsg = "Failed to parse promo code response.";
               }

               bTemp = obj.optBoolean("Created");

               if (bTemp) {
                  _coupon = CouponData.parseData(obj.getJSONObject("CreatedCoupon"));

                  if (_coupon != null) {
                     Common.getInstance().addCoupon(_coupon);
                  } else {
                     _errMsg = "Failed to parse promo code response.";
                  }
               } else if (_coupon != null) {
                  _errMsg = PROMO_VERIFIED;
               } else {
                  // Reached when the verified coupon failed to parse and nothing was created; the
                  // server's message replaces the parse error.
                  _errMsg = obj.getString("Message");
               }
            } else {
               _errMsg = obj.getString("Message");

               // Substrings are checked in order, so "expired" wins over "used". For example,
               // "Code expired" gives "Expired".
               if (_errMsg.contains("expired")) {
                  _failReason = "Expired";
               } else if (_errMsg.contains("used")) {
                  _failReason = "Used";
               } else if (_errMsg.contains("not valid yet")) {
                  _failReason = "Not_Valid_Yet";
               } else if (_errMsg.contains("not found")) {
                  _failReason = "Not_Found";
               }
            }

            if (_errMsg != null && _errMsg.contains("apologize")) {
               _errMsg = SAME_GROUP_MSG;
               _failReason = "Used_Same_Group";
            }
         } catch (Exception e) {
            Common.logError(e, "PromoCodesActivity.WebServiceTask.parseVerifyAndCheckResp");
            _errMsg = "Failed to parse promo code response.";
         }
      }

      private WebResponse verifyCodeAt(String ipAddr, String phone, WSHelper wsHelper)
      {
         WebResponse resp;

         try {
            // Success marks the code found and clears errors left by earlier hosts. An "expired",
            // "used" or "apologize" failure also counts as found, which stops later hosts. Any
            // other message leaves it unfound, so the next host is tried and the last message is
            // kept. An exception returns null, which stops the later hosts when it comes from the
            // first host.
            resp = wsHelper.verifyPromoCode(_code, phone, ipAddr);

            if (resp != null && resp.getRespStatus() == 200) {
               JSONObject obj;

               try {
                  obj = new JSONObject(resp.getRespData());
               } catch (JSONException e) {
                  _errMsg = "Failed to parse promo code response.";
                  // Returns the response with only the parse error set. _bCodeFound stays
                  // unchanged, so later hosts may still be tried.
                  return resp;
               }

               boolean bSuccess = obj.getBoolean("Success");

               if (bSuccess) {
                  _bCodeFound = true;
                  _errMsg = null;
                  _failReason = null;
                  _coupon = CouponData.parseData(obj.getJSONObject("Coupon"));

                  if (_coupon == null) {
                     _errMsg = "Failed to parse promo code response.";
                  }
               } else {
                  _errMsg = obj.getString("Message");

                  if (_errMsg.contains("expired")) {
                     _bCodeFound = true;
                     _failReason = "Expired";
                  } else if (_errMsg.contains("used")) {
                     _bCodeFound = true;
                     _failReason = "Used";
                  } else if (_errMsg.contains("apologize")) {
                     _errMsg = SAME_GROUP_MSG;
                     _bCodeFound = true;
                     _failReason = "Used_Same_Group";
                  }
               }
            }
         } catch (Exception e) {
            Common.logError(e, "PromoCodesActivity.WebServiceTask.verifyCodeAt");
            resp = null;
         }

         return resp;
      }
   }
}
