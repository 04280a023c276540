/*
 * Runs the street hail flow. The user enters a cab number; the activity turns a location fix into
 * an address, asks the server which site serves that ZIP code, sends the hail, and polls until a
 * trip is assigned or declined. Control passes from the Connect button through location updates
 * and MyLocation's address lookup, which answers via CallbackHandler, to a chain of WebServiceTask
 * calls, each later step started from the previous step's onPostExecute. The shared StreetHailData
 * gathers the cab number, coordinates, address and server IP along the way. A non-null
 * _dlgProgress marks an attempt in progress; clearing it on cancel makes later steps stop.
 */
package com.norrador.taxiapp.premium.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.custom.CustomEditText;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.LocationInfo;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.SearchResults;
import com.norrador.taxiapp.premium.data.StreetHailData;
import com.norrador.taxiapp.premium.data.StreetHailResp;
import com.norrador.taxiapp.premium.data.StreetHailTripData;
import com.norrador.taxiapp.premium.data.TipData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.LocListener;
import com.norrador.taxiapp.premium.util.MyLocManager;
import com.norrador.taxiapp.premium.util.MyLocation;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that is also the dialog listener and the location listener, so button clicks, dialog
 * results and location fixes all route back into the same flow state.
 */
@SuppressWarnings("PointlessArithmeticExpression")
public class StreetHailActivity extends NewBaseActivity implements View.OnClickListener, OnDialogActionListener, LocListener
{
  /**
   * Dialog ids let onDialogAction tell which dialog answered; each id is matched there or only
   * shown for information.
   */
  private static final int DLG_ID_GPS_DISABLED = 1;
  private static final int DLG_ID_DELINED_PERMISSION = 2;
  private static final int DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION = 3;
  private static final int DLG_ID_PROGRESS = 4;
  private static final int DLG_ID_FAILED = 5;
  private static final int DLG_ID_DECLINED = 6;
  /**
   * Request code checked in onRequestPermissionsResult to recognise the answer to
   * requestLocationPermission.
   */
  private static final int REQUEST_GPS_PERMISSION = 100;

  private CustomEditText _txtCabNbr;
  private MyLocation _myLoc;
  private Location _currentLoc;
  private CallbackHandler _callback;

  /**
   * Built from the logged-in user in onCreate and filled step by step: cab number and coordinates
   * in getAddress, address from geocoding, ServerIp from the site lookup.
   */
  protected StreetHailData _shData;
  protected StreetHailResp _shResp;
  /**
   * Null means no attempt is running or the user cancelled; checked before each chained step and
   * inside the polling loop.
   */
  protected DlgCustomProgress _dlgProgress;
  /**
   * Set only by createTrip; the progress dialog's OK action reads its trip number to open the map.
   */
  private DBTripData _trip;

  /**
   * Restricts the cab number to at most six digits with no leading zero by testing the text as it
   * would look after the edit.
   */
  private InputFilter _inputFilter = new InputFilter()
  {
    // The group is optional, so an empty field is valid; for example 123456 passes, but 0 and
    // 1234567 fail.
    private final Pattern PATTERN_6_DIGITS = Pattern.compile("^([1-9]\\d{0,5})?$");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
      // Rebuilds the prospective text: the part before the edit, the inserted source, then the
      // part after the replaced range.
      String result = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());
      Matcher matcher = PATTERN_6_DIGITS.matcher(result);

      if (!matcher.matches())
      {
        // A failing result with empty source is a deletion. Returning the removed span as the
        // replacement leaves the text unchanged; for example, deleting the 1 of 105 would leave
        // 05, so 105 stays.
        if (source.length() == 0)
        {
          return dest.subSequence(dstart, dend).toString();  // removing from edittext -> allow
        }
        // Returning an empty string drops the typed characters, while returning null accepts the
        // edit as is.
        return "";
      }
      return null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    try
    {
      setContentView(R.layout.activity_street_hail);
      // Failures here are only logged, so a layout or data problem leaves the screen open without
      // working fields.
      _shData = StreetHailData.createWithUserData(_user);
      _txtCabNbr = (CustomEditText) findViewById(R.id.txtCabNbr);
      _txtCabNbr.setFilters(new InputFilter[] { _inputFilter });

      _currentLoc = null;
      _dlgProgress = null;
      _myLoc = MyLocation.getInstance();
      _callback = new CallbackHandler(this);

      findViewById(R.id.btnClose).setOnClickListener(this);
      findViewById(R.id.btnConnectRide).setOnClickListener(this);
    }
    catch (Exception e)
    {
      Common.logError(e, "StreetHailActivity.onCreate");
    }
  }

  @Override
  protected void onPause()
  {
    try
    {
      // The listener is registered only between onResume and onPause, so fixes arriving while the
      // screen is hidden do not start address lookups.
      MyLocManager.getInstance().removeLocListener(this);
    }
    catch (Exception e)
    {
      Common.logError(e, "StreetHailActivity.onPause");
    }

    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    try
    {
      fb_setScreenName("StreetHail");
      MyLocManager.getInstance().addLocListener(this);
    }
    catch (Exception e)
    {
      Common.logError(e, "StreetHailActivity.onResume");
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    if (requestCode == REQUEST_GPS_PERMISSION)
    {
      // An empty grantResults array, which occurs when the request is interrupted, is treated as a
      // denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        MyLocManager.getInstance().startUpdates(getApplicationContext(), true);
      }
      else
      {
        DlgOKCancel dlg;

        // Rationale is true after a plain denial, so OK asks again; false after a permanent
        // refusal, so OK opens the app's system settings instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
          dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_PERMISSION, true);
          dlg.setMessage("Permission to access your device's location is needed to verify cab is near you. Please grant permission.");
        }
        else
        {
          dlg = DlgOKCancel.getInstance(DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION, true);
          dlg.setPositiveBtnText("Change Permission");
          dlg.setMessage("Permission to access your device's location is required to use the Street Hail feature. Go in to the app's permissions and change the Location setting.");
        }

        dlg.setTitle("App Permission");
        dlg.show(getFragmentManager(), "dlg_permission");
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btnClose:
        finish();
        break;

      case R.id.btnConnectRide:
        // checkConnectReady shows its own dialog when location services are off, so nothing more
        // is needed when it returns false.
        if (checkConnectReady())
        {
          doConnect();
        }
        break;
    }
  }

  @Override
  public void onDialogAction(int id, int action, int option)
  {
    switch (id)
    {
      case DLG_ID_GPS_DISABLED:
        if (action == ACTION_OK)
        {
          startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        break;

      case DLG_ID_DELINED_PERMISSION:
        if (action == ACTION_OK)
        {
          requestLocationPermission();
        }
        break;

      case DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION:
        if (action == ACTION_OK)
        {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          Uri uri = Uri.fromParts("package", getPackageName(), null);
          intent.setData(uri);
          startActivity(intent);
        }
        break;

      // OK on the progress dialog continues to the map with the trip saved by createTrip; any
      // other action is a cancel.
      case DLG_ID_PROGRESS:
        if (action == ACTION_OK)
        {
          Intent intent = new Intent(this, MapActivity.class);
          MapData data = new MapData();

          data.setDisplayType(MapData.DisplayType.TRIP);
          intent.putExtra("com.norrador.taxiapp.mapdata", data);
          intent.putExtra("com.norrador.taxiapp.tripnbr", _trip.getTripNbr());

          startActivity(intent);
          finish();
        }
        else
        {
          // Clearing the dialog reference is what stops pending callbacks, the server lookup chain
          // and the trip polling.
          _dlgProgress = null;
          MyLocManager.getInstance().stopUpdates();
        }
        break;
    }
  }

  @Override
  public Activity getActivity()
  {
    return this;
  }

  @Override
  public void onLocUpdated(Location loc)
  {
    // Accuracy is in metres. A fix better than 71 m is used at once; once updates have run for
    // more than 15 seconds, a coarser fix is accepted and updates are stopped.
    _currentLoc = loc;

    MyLocManager locManager = MyLocManager.getInstance();

    if (_currentLoc.getAccuracy() < 71)
    {
      getAddress();
    }
    else if (locManager.getTimeSinceStart() > 15 * DateUtils.SECOND_IN_MILLIS)
    {
      locManager.stopUpdates();
      getAddress();
    }
  }

  @Override
  public void onServiceConnected()
  {
    // Reached when the location service connects, so the progress dialog is up while waiting for
    // the first fix; showProgressDlg creates it only once.
    showProgressDlg();
  }

  /**
   * Holds the activity weakly so a queued address result does not keep a finished activity in
   * memory.
   */
  private static class CallbackHandler extends Handler
  {
    private final WeakReference<StreetHailActivity> _ref;

    CallbackHandler(StreetHailActivity ref)
    {
      _ref = new WeakReference<>(ref);
    }

    @Override
    public void handleMessage(Message msg)
    {
      try
      {
        StreetHailActivity ref = _ref.get();

        // Results arriving after the attempt was cancelled, when _dlgProgress is null, are
        // ignored. Only CALLBACK_REV_GEOCODE carries a SearchResults.
        if (ref._dlgProgress != null && msg.what == MyLocation.CALLBACK_REV_GEOCODE)
        {
          // Clearing first keeps an address from an earlier attempt from being reused when this
          // lookup found nothing.
          ref._shData.clearAddress();

          SearchResults search = (SearchResults) msg.obj;

          if (search != null && search.getAddressCount() > 0)
          {
            // Only the first address of the results is used.
            ref._shData.setAddress(search.getAddresses().get(0));
          }

          // With no street address from the platform lookup, the server reverse geocode is tried;
          // otherwise the address is complete and the site lookup starts.
          if (ref._shData.StreetAddr.length() == 0)
          {
            ref.wsRevGeocode();
          }
          else
          {
            ref.wsGetServer();
          }
        }
      }
      catch (Exception e)
      {
        Common.logError(e, "StreetHailActivity.CallbackHandler.handleMessage");
      }
    }
  }

  protected void createTrip(StreetHailTripData tripData)
  {
    try
    {
      _trip = new DBTripData();

      _trip.setTripNbr(tripData.TripNbr);
      _trip.setFleetID(tripData.FleetId);
      _trip.setSite(tripData.Site);
      _trip.setPickupStreet(tripData.Address);
      _trip.setPickupCityState(tripData.City + ", " + tripData.State);
      _trip.setPickupZipCode(tripData.Zip);
      // Coordinates are stored as integer millionths of a degree, for example 40.712776 becomes
      // 40712776.
      _trip.setPickupLat((int) (_shData.Latitude * 1E6));
      _trip.setPickupLon((int) (_shData.Longitude * 1E6));
      _trip.setName(_shData.FirstName + " " + _shData.LastName);
      _trip.setServerIP(_shData.ServerIp);
      _trip.setNbrPax(1);
      _trip.setUpdateFrequency(31);

      TipData tip = new TipData();

      // The user's saved tip settings are kept, but an empty tip percent falls back to the default
      // the server returned with the trip.
      tip.parseJSON(_user.getTipDataJSON());

      if (tip.TipPercent.length() == 0)
      {
        tip.TipPercent = tripData.DefaultTip;
      }

      _trip.setTipDataJSON(tip.toJSON());
      _trip.setPaymentToken(_shData.PaymentToken);

      DBAdapter db = DBAdapter.getInstance(getApplicationContext());

      db.open();
      db.addTrip(_trip);
      db.close();

      // Success is shown in the still-open progress dialog; its OK action then opens the map with
      // the trip just stored.
      _dlgProgress.updateMessage("Ride Connected!\n\nWhen your ride is displayed, you can set the destination address using the menu on Map screen.");
      _dlgProgress.showCheckmark();
      _dlgProgress.autoHideAfterTimeout(1500);
    }
    catch (Exception e)
    {
      Common.logError(e, "StreetHailActivity.createTrip");
    }
  }

  protected void showProgressDlg()
  {
    // Creates the dialog only when none is active, so repeated calls during one attempt do not
    // stack dialogs.
    if (_dlgProgress == null)
    {
      _dlgProgress = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
      _dlgProgress.setMessage("Connecting your ride...\n\nOnce your ride is conected, you can " +
        "set the destination address using the menu on Map screen");
      _dlgProgress.autoShowCancelBtn(45);
      _dlgProgress.show(getFragmentManager(), "dlg_progress");
    }
  }

  private boolean checkConnectReady()
  {
    boolean isReady = false;

    // An empty cab number returns false silently; the input filter already guarantees that any
    // non-empty text parses as an integer.
    if (_txtCabNbr.getText().length() != 0)
    {
      if (!MyLocManager.isServiceEnabled(getApplicationContext()))
      {
        //No GPS available
        DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_GPS_DISABLED, true);

        dlg.setTitle(R.string.dlg_title_loc_services_disabled);
        dlg.setMessage(R.string.dlg_msg_loc_services_disabled_street_hail);
        dlg.setPositiveBtnText(R.string.title_settings);
        dlg.setCancelBtnText(R.string.btn_cancel);
        dlg.show(getFragmentManager(), "dlg_gps_disabled");
      }
      else
      {
        isReady = true;
      }
    }

    return isReady;
  }

  private void doConnect()
  {
    if (MyLocManager.hasLocationServicePermission(this))
    {
      fb_logButtonEvent("StreetHail.Connect_Ride");

      showProgressDlg();

      MyLocManager locManager = MyLocManager.getInstance();

      // A recent fix skips waiting for updates; otherwise onLocUpdated continues the flow when a
      // fix arrives.
      if (locManager.hasRecentLocFix())
      {
        _currentLoc = locManager.getAccurateLocation();
        getAddress();
      }
      else
      {
        locManager.startUpdates(this, true);
      }
    }
    else
    {
      requestLocationPermission();
    }
  }

  private void getAddress()
  {
    // Copies the cab number and fix into the hail data before the lookup, whose result arrives
    // through CallbackHandler.
    _shData.CabNbr = Integer.parseInt(_txtCabNbr.getText().toString());
    _shData.Latitude = _currentLoc.getLatitude();
    _shData.Longitude = _currentLoc.getLongitude();
    _myLoc.setCurrentLocation(_currentLoc);
    _myLoc.getCurrentAddress(this, _callback);
  }

  private void requestLocationPermission()
  {
    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_GPS_PERMISSION);
  }

  protected void wsGetServer()
  {
    // Each call starts a fresh task, since an AsyncTask instance can run only once.
    new WebServiceTask(WebServiceTask.WS_TASK_GET_SERVER).execute((Void) null);
  }

  protected void wsSendData()
  {
    new WebServiceTask(WebServiceTask.WS_TASK_SEND_DATA).execute((Void) null);
  }

  private void wsRevGeocode()
  {
    new WebServiceTask(WebServiceTask.WS_TASK_REV_GEOCODE).execute((Void) null);
  }

  /**
   * Inner class so the background work can read and update the activity's hail data, response and
   * dialog directly; _task selects which request to make and how to handle its result.
   */
  private class WebServiceTask extends AsyncTask<Void, Void, WebResponse>
  {
    private static final int WS_TASK_GET_SERVER = 1;
    private static final int WS_TASK_SEND_DATA = 2;
    private static final int WS_TASK_GET_TRIP = 3;
    private static final int WS_TASK_REV_GEOCODE = 4;

    /**
     * JSON keys of the site lookup response; a non-empty site means the location is served.
     */
    private static final String JSON_GET_SITE_NAME = "Site";
    private static final String JSON_GET_SITE_IP = "ServerIP";

    private final int _task;
    /**
     * Filled by getTrip on the background thread and read in onPostExecute on the main thread.
     */
    private StreetHailTripData _tripData;

    WebServiceTask(int task)
    {
      _task = task;
    }

    @Override
    protected WebResponse doInBackground(Void... params)
    {
      WebResponse resp = null;

      try
      {
        WSHelper ws = WSHelper.getInstance();

        switch (_task)
        {
          case WS_TASK_GET_SERVER:
            // The site is chosen by ZIP code, so this step depends on the address found earlier.
            resp = ws.getSiteAndFleet(_shData.Zip);
            break;

          case WS_TASK_SEND_DATA:
            resp = ws.doStreetHail(_shData);
            break;

          case WS_TASK_GET_TRIP:
            resp = getTrip(ws);
            break;

          case WS_TASK_REV_GEOCODE:
            resp = ws.getReverseGeocode(_currentLoc.getLatitude(), _currentLoc.getLongitude());
            break;
        }
      }
      catch (Exception e)
      {
        // Any exception leaves resp null, and onPostExecute then skips all handling for this task.
        Common.logError(e, "StreetHailActivity.WebServiceTask.doInBackground");
      }

      return resp;
    }

    @Override
    protected void onPostExecute(WebResponse wr)
    {
      String errMsg = null;
      DlgOKCancel dlg;
      boolean bSuccess = false;

      if (wr != null)
      {
        try
        {
          switch (_task)
          {
            case WS_TASK_GET_SERVER:
              if (wr.getRespStatus() == 200)
              {
                JSONObject jObj = new JSONObject(wr.getRespData());
                String site = jObj.optString(JSON_GET_SITE_NAME);

                if (site.length() > 0)
                {
                  bSuccess = true;
                  _shData.ServerIp = jObj.optString(JSON_GET_SITE_IP);
                }
                else
                {
                  errMsg = "Unable to do Street Hail.  No service is provided for your current location.";
                }
              }
              // Success moves on to sending the hail, unless the attempt was cancelled while the
              // lookup ran. Any other outcome, including a non-200 status, closes the progress
              // dialog and shows an error.
              if (bSuccess)
              {
                if (_dlgProgress != null)
                {
                  wsSendData();
                }
              }
              else
              {
                if (errMsg == null)
                {
                  errMsg = "An error occurred while checking for service at your current location.  Pleae try again later.";
                }
                _dlgProgress.dismiss();
                _dlgProgress = null;
                dlg = DlgOKCancel.getInstance(DLG_ID_FAILED, false);
                dlg.setMessage(errMsg);
                dlg.setTitle(R.string.txt_street_hail);
                dlg.show(getFragmentManager(), "dlg_failed_no_service");
              }
              break;

            case WS_TASK_SEND_DATA:
              if (wr.getRespStatus() == 200)
              {
                // A 200 status is not enough; the parsed body's Success flag decides, and on
                // failure its ErrorMsg is shown.
                _shResp = StreetHailResp.parseData(wr.getRespData());
                if (_shResp.Success)
                {
                  bSuccess = true;
                  Common.logMessage("UUID: " + _shResp.UUID);

                  // Polling stops when no dialog is active, so it is reopened if the user
                  // cancelled while the hail was being sent.
                  if (_dlgProgress == null)
                  {
                    showProgressDlg();
                  }

                  new WebServiceTask(WS_TASK_GET_TRIP).execute((Void) null);
                }
                else
                {
                  errMsg = _shResp.ErrorMsg;
                }
              }
              if (!bSuccess)
              {
                _dlgProgress.dismiss();
                _dlgProgress = null;

                if (errMsg == null)
                {
                  errMsg = getResources().getString(R.string.dlg_msg_street_hail_error);
                }
                dlg = DlgOKCancel.getInstance(DLG_ID_FAILED, false);
                dlg.setMessage(errMsg);
                dlg.setTitle(R.string.txt_street_hail);
                dlg.show(getFragmentManager(), "dlg_failed");
              }
              break;

            case WS_TASK_GET_TRIP:
              // _tripData is null when polling was cancelled or failed, in which case nothing is
              // shown.
              if (_tripData != null)
              {
                // A positive trip number means a cab accepted; no trip number with an error
                // message means the hail was declined.
                if (_tripData.TripNbr > 0)
                {
                  createTrip(_tripData);
                }
                else if (_tripData.ErrorMsg.length() > 0)
                {
                  _dlgProgress.dismiss();
                  _dlgProgress = null;

                  dlg = DlgOKCancel.getInstance(DLG_ID_DECLINED, false);
                  dlg.setMessage(_tripData.ErrorMsg);
                  dlg.setTitle(R.string.txt_street_hail);
                  dlg.show(getFragmentManager(), "dlg_declined");
                }
              }
              break;

            case WS_TASK_REV_GEOCODE:
              if (wr.getRespStatus() == 200)
              {
                JSONArray jArray = new JSONArray(wr.getRespData());

                if (jArray.length() > 0)
                {
                  // Only the first geocode result is read.
                  LocationInfo locInfo = LocationInfo.parseGeoInfo(jArray.getJSONObject(0));

                  // Null when that result has no street number: the address stays empty.
                  if (locInfo != null)
                  {
                    _shData.StreetAddr = locInfo.getAddress();
                    _shData.City = locInfo.getCity();
                    _shData.State = locInfo.getState();
                    _shData.Zip = locInfo.getZip();
                  }
                }
              }
              // If the street address is still empty after both lookups, the attempt ends with an
              // error; otherwise the flow joins the site lookup path.
              if (_shData.StreetAddr.length() == 0)
              {
                _dlgProgress.dismiss();
                _dlgProgress = null;
                dlg = DlgOKCancel.getInstance(DLG_ID_FAILED, false);
                dlg.setMessage(R.string.dlg_msg_get_address_failed);
                dlg.setTitle(R.string.txt_street_hail);
                dlg.show(getFragmentManager(), "dlg_failed_address");
              }
              else
              {
                wsGetServer();
              }
              break;
          }
        }
        catch (Exception e)
        {
          Common.logError(e, "StreetHailActivity.WebServiceTask.onPostExecute");
        }
      }
    }

    // Polls the server every 2 seconds until the trip is assigned, declined, or the progress dialog is gone
    private WebResponse getTrip(WSHelper ws)
    {
      WebResponse wr = null;

      try
      {
        // Reset first so a result from an earlier poll is never acted on after this call.
        _tripData = null;
        Thread.sleep(2000);

        // Checked before and after the request so a cancel during the wait or during the request
        // stops polling.
        if (_dlgProgress == null)
        {
          return null;
        }

        wr = ws.getStreetHailTrip(_shResp.UUID, _shData.ServerIp);

        if (wr != null && wr.getRespStatus() == 200)
        {
          _tripData = StreetHailTripData.parseData(wr.getRespData());
        }

        if (_dlgProgress == null)
        {
          return null;
        }

        // && binds tighter than ||, so a poll retries when the body could not be read, or when it
        // has neither a trip number nor an error. Each retry is a recursive call on the same
        // background thread; polling ends only on a result, cancel or exception.
        if (_tripData == null || _tripData.TripNbr == 0 && _tripData.ErrorMsg.length() == 0)
        {
          return getTrip(ws);
        }
      }
      catch (Exception e)
      {
        Common.logError(e, "StreetHailActivity.WebServiceTask.getTrip");
      }

      return wr;
    }
  }
}
