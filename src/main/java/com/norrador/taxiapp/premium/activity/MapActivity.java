/*
 * Runs the map screen of a taxi booking client in three display modes taken from MapData: choosing
 * a pickup address, choosing a destination, and following a booked trip. Addresses come from typed
 * fields, the device location, a place picker, place search, recent addresses or location codes,
 * and these paths end in finishMapAddr, which marks the map and, for pickups, looks up the site
 * and fleet serving the postal code. Network calls run through WebServiceTask, an AsyncTask whose
 * int task code selects both the request in doInBackground and the handling in onPostExecute.
 * Device geocoding results come back through CallbackHandler instead. A Runnable reposts itself
 * every 2 seconds while the screen is resumed, polling trip status or nearby vehicles, and
 * setMapZoom fits the camera to whatever markers and location are shown.
 */
package com.norrador.taxiapp.premium.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.FleetData;
import com.norrador.taxiapp.premium.data.GoogleRouteData;
import com.norrador.taxiapp.premium.data.LocationInfo;
import com.norrador.taxiapp.premium.data.Locations;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.MapMarker;
import com.norrador.taxiapp.premium.data.MenuObj;
import com.norrador.taxiapp.premium.data.RecentAddress;
import com.norrador.taxiapp.premium.data.SearchResults;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.VehicleData;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgChooseAddr;
import com.norrador.taxiapp.premium.dialog.DlgCustomProgress;
import com.norrador.taxiapp.premium.dialog.DlgEnterText;
import com.norrador.taxiapp.premium.dialog.DlgListView;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.DlgProgress;
import com.norrador.taxiapp.premium.dialog.OnInputDialogDoneListener;
import com.norrador.taxiapp.premium.fragment.ImageCache;
import com.norrador.taxiapp.premium.util.CallbackFunction;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.GoogleDistMatrix;
import com.norrador.taxiapp.premium.util.LocListener;
import com.norrador.taxiapp.premium.util.MyLocManager;
import com.norrador.taxiapp.premium.util.MyLocation;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that is also its own text watcher for the address fields, map click and marker drag
 * listener, location listener, text dialog listener and map-ready callback. Members used here but
 * not declared, such as _handler, _user, showOkDlg and the ACTION_ constants, come from
 * BaseActivity.
 */
public class MapActivity extends BaseActivity implements TextWatcher,
	GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, LocListener,
	OnInputDialogDoneListener, OnMapReadyCallback
{
	/**
	 * Argument key read back by ErrorDialogFragment; it carries the connection status code from a
	 * repairable Play services failure.
	 */
	private static final String DIALOG_ERROR = "dialog_error";
	/**
	 * Request code for the place picker; its result may lead to a reverse lookup when the picked
	 * place cannot be turned into an address.
	 */
	private static final int REQUEST_PLACE_PICKER = 5;
	/**
	 * Dialog ids route onDialogAction callbacks, so they must stay distinct from the other DLG_ID_
	 * values declared further down.
	 */
	private static final int DLG_ID_AIRPORTS_LIST = 10;
	private static final int DLG_ID_CALL_DRIVER = 14;
	private static final int DLG_ID_CALL_FAILED = 15;

	/**
	 * Runs one web service request off the UI thread, chosen by the task code given to the
	 * constructor. doInBackground reads activity fields such as _trip, _data, _newAddr and
	 * _dropAddr directly, so callers set those fields before execute. When any step throws, the
	 * result is null and onPostExecute only closes the task's own dialog.
	 */
	private class WebServiceTask extends AsyncTask<Void, Void, WebResponse>
	{
		/**
		 * Markers stored in the response's extra info by TASK_GET_SITE_FLEET, so onPostExecute can
		 * tell a fleet already saved in the background from a fleet list still to parse.
		 */
		private static final String NO_FLEET = "noFleet";
		private static final String FOUND_FLEET = "foundFleet";
		/**
		 * Keys of the JSON object returned by the site-and-fleet lookup.
		 */
		private static final String JSON_GET_SITE_FLEET = "Fleet";
		private static final String JSON_GET_SITE_IP = "ServerIP";
		private static final String JSON_GET_SITE_NAME = "Site";
		/**
		 * Task codes; each has one case in doInBackground and at most one in onPostExecute, and
		 * the timed-out retry dialog re-creates a task from the code kept in _lastWSTask.
		 */
		private static final int TASK_TRIP_STATUS = 0;
		private static final int TASK_GEOCODE = 1;
		private static final int TASK_GET_PLACES = 2;
		private static final int TASK_REV_GEOCODE = 3;
		private static final int TASK_GET_SITE_FLEET = 4;
		private static final int TASK_GET_AVAIL_VEH = 5;
		private static final int TASK_GET_FLEET = 6;
		private static final int TASK_DRIVER_MSG = 7;
		private static final int TASK_GOOGLE_ROUTE = 8;
		private static final int TASK_CANCEL_TRIP = 9;
		private static final int TASK_LOC_CODE = 10;
		private static final int TASK_CALL_DRIVER = 11;
		private static final int TASK_GET_PIC_URL = 12;
		private static final int TASK_SET_DESTINATION = 13;
		/**
		 * Fixed for the life of the instance; an AsyncTask can run only once, so every request,
		 * including a retry, needs a new WebServiceTask.
		 */
		private int _task;
		/**
		 * Set only for the user-started tasks listed in onPreExecute and null for polls and
		 * lookups; onPostExecute tests it to decide whether to record the task for a retry.
		 */
		private DlgCustomProgress _pDlg;
		/**
		 * Free text for the tasks that need it: the place query, the driver message or the
		 * location code. Empty by default, which TASK_GET_PLACES treats as a request for whatever
		 * is nearby.
		 */
		private String _input;
		
		protected WebServiceTask(int task)
		{
			_task = task;
			_input = "";
			_pDlg = null;
		}
		
		/**
		 * Runs on the UI thread before the request. The driver message, cancel, location code,
		 * call and destination tasks get a progress dialog; polls and lookups that rely on
		 * _dlgProgress show nothing here.
		 */
		protected void onPreExecute()
		{
			switch (_task)
			{
				case TASK_DRIVER_MSG:
					_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
					_pDlg.setMessage("Sending message to driver...");
					break;
					
				case TASK_CANCEL_TRIP:
					_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
					_pDlg.setMessage("Canceling ride...");
					break;
					
				case TASK_LOC_CODE:
					_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
					_pDlg.setMessage("Looking up location...");
					break;
					
				case TASK_CALL_DRIVER:
					_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
					_pDlg.setMessage("Requesting phone call with driver...");
					break;
					
				case TASK_SET_DESTINATION:
					_pDlg = DlgCustomProgress.getInstance(DLG_ID_PROGRESS, false);
					_pDlg.setMessage("Setting ride destination...");
					break;
					
				default:
					break;
			}
			
			// The dialog is made non-cancelable so it stays up for the whole request;
			// onPostExecute closes it.
			if (_pDlg != null)
			{
				_pDlg.setCancelable(false);
				_pDlg.show(getFragmentManager(), "dlg_progress");
			}
		}
		
		/**
		 * Every exception is caught and logged, so a network or parse failure yields null or the
		 * response as it stood at that point, never an error thrown on the worker thread.
		 */
		protected WebResponse doInBackground(Void... params)
		{
			WebResponse resp = null;
			
			try
			{
				WSHelper ws = WSHelper.getInstance();
				
				switch (_task)
				{
					case TASK_TRIP_STATUS:
						// Trip number and server IP both come from the stored trip, so the status
						// poll goes to the server that holds the booking.
						resp = ws.getTripStatus(_trip.getTripNbr(), _trip.getServerIP());
						break;
						
					case TASK_GEOCODE:
						// The server geocode runs after the device lookup failed; clearing the
						// bounding flag keeps the expand-search button hidden when these results
						// are listed.
						_searchResults.setBoundingSearchUsed(false);
						resp = ws.getGeocodeAddr(_enteredAddr, _enteredCity, _enteredState);
						break;
						
					case TASK_GET_PLACES:
						// A fresh result set replaces the previous one, so results of an earlier
						// search are never mixed into the place list.
						_searchResults = new SearchResults();
						double lat, lon;
						
						// Search centre: the pickup when choosing a destination, else the address
						// on screen, else the device location; onClick refuses a pickup-mode
						// search when both of the latter are null.
						if (_data.getDisplayType() == MapData.DisplayType.DROP)
						{
							lat = _pkupAddr.getLatitude();
							lon = _pkupAddr.getLongitude();
						}
						else if (_newAddr != null)
						{
							lat = _newAddr.getLatitude();
							lon = _newAddr.getLongitude();
						}
						else
						{
							lat = _currentLoc.getLatitude();
							lon = _currentLoc.getLongitude();
						}
						
						// An empty query asks for anything nearby, and when fewer than 5 places
						// return the last argument widens to 500 and then 2000. For example 3
						// results at 100 lead to a second call, and 4 results at 500 to a third; a
						// named query is never retried.
						resp = ws.getPlaces(_input, lat, lon, 100);
						if (checkPlacesResponse(resp) < 5 && _input.length() == 0)
						{
							resp = ws.getPlaces(_input, lat, lon, 500);

							if (checkPlacesResponse(resp) < 5 && _input.length() == 0)
								resp = ws.getPlaces(_input, lat, lon, 2000);
						}
						break;
						
					case TASK_REV_GEOCODE:
						// Uses the location that getCurrentAddress last handed to MyLocation.
						Location loc = _myLoc.getLastLocation();
						resp = ws.getReverseGeocode(loc.getLatitude(), loc.getLongitude());
						break;
						
					case TASK_GET_SITE_FLEET:
						// Looks up the site serving the address's postal code; a closed socket
						// causes exactly one retry.
						resp = ws.getSiteAndFleet(_newAddr.getPostalCode());
						
						if (ws.wasSocketClosed())
							resp = ws.getSiteAndFleet(_newAddr.getPostalCode());
						
						if (resp != null && resp.getRespStatus() == HttpURLConnection.HTTP_OK)
						{
							// A blank Site value means no site serves this postal code, which is
							// reported as NO_FLEET.
							JSONObject obj = new JSONObject(resp.getRespData());
							String site = obj.optString(JSON_GET_SITE_NAME);
							
							if (site.length() > 0)
							{
								// Site and server IP are stored before the fleet check so the
								// follow-up getSiteFleet request below can use them.
								_data.setSite(site);
								_data.setServerIP(obj.optString(JSON_GET_SITE_IP));
								FleetData fleet = FleetData.parseData(obj.getJSONObject(JSON_GET_SITE_FLEET));

								// A fleet with an id is added or updated in the local database,
								// selected in _data and flagged FOUND_FLEET; the break leaves the
								// switch straight away.
								if (fleet.getID().length() > 0)
								{
									DBAdapter db = DBAdapter.getInstance(getApplicationContext());
									db.open();

									if (db.getFleetData(fleet.getID()) == null)
										db.addFleet(fleet);
									else
										db.updateFleetData(fleet);

									db.close();
									_data.setFleetId(fleet.getID());
									resp.setExtraInfo(FOUND_FLEET);
									break;
								}
								else
								{
									// With no fleet in the reply, a second request lists the
									// site's fleets unless the build has a hard-coded fleet; that
									// reply replaces resp and its fleets are parsed in
									// onPostExecute.
									if (Common.getHardCodedFleet() == null)
									{
										// don't have fleet, ask the server
										resp = ws.getSiteFleet(_data.getServerIP(), _data.getSite(), _newAddr.getPostalCode());

										if (ws.wasSocketClosed())
											resp = ws.getSiteFleet(_data.getServerIP(), _data.getSite(), _newAddr.getPostalCode());
									}
									else
										resp.setExtraInfo(NO_FLEET);
								}
							}
							else
							{
								// no site found for this address/zipcode
								resp.setExtraInfo(NO_FLEET);
							}
						}
						break;
						
					case TASK_GET_AVAIL_VEH:
						// The distance matrix is rebuilt on each poll with the address as its
						// single origin; onPostExecute adds the returned vehicles as destinations.
						_googleMatrix.resetParameters();
						_googleMatrix.addOrigin(_newAddr.getLatitude(), _newAddr.getLongitude());
						resp = ws.getAvailVehicles(_data.getFleetId(), _newAddr.getPostalCode(), _newAddr.getLatitude(), 
								_newAddr.getLongitude(), -1, _data.getServerIP());
						break;
						
					case TASK_GET_FLEET:
						resp = ws.getFleetInfo(_trip.getFleetID(), _trip.getServerIP());
						break;
						
					case TASK_DRIVER_MSG:
						// The prefix lets the driver see the text came from the passenger.
						resp = ws.sendDriverMsg(_trip.getTripNbr(), "(Passenger Message): " + _input, _trip.getServerIP());
						break;
						
					case TASK_CANCEL_TRIP:
						resp = ws.cancelTrip(_trip.getTripNbr(), _trip.getServerIP());
						break;
						
					case TASK_LOC_CODE:
					{
						// With no fleet selected yet, null or empty, the lookup uses the build's
						// hard-coded fleet and a fixed server address instead of _data.
						String fleetId = _data.getFleetId();
						String serverIp;
						
						if (fleetId == null || fleetId.length() == 0)
						{
							fleetId = Common.getHardCodedFleet();
							serverIp = "203.0.113.10";
						}
						else
							serverIp = _data.getServerIP();
						
						resp = ws.getLocationInfo(fleetId, _input, serverIp);
					}
					break;
					
					case TASK_CALL_DRIVER:
						// Asks the server to connect a call for the trip's cab, using the trip's
						// fleet and server.
						resp = ws.createCallPaxMsg(_trip.getCabNbr(), _trip.getFleetID(), _trip.getServerIP());
						break;
						
					case TASK_GET_PIC_URL:
						// The picture URL comes back in the reply's error message field; see the
						// matching case in onPostExecute.
						resp = ws.getDriverPicURL(_trip.getTripNbr(), _trip.getServerIP());
						break;
						
					case TASK_SET_DESTINATION:
						// Sends _dropAddr, taken from the destination screen's result before
						// onResume started this task.
						resp = ws.setTripDestination(_trip.getTripNbr(), _dropAddr, _trip.getServerIP());
						break;
				}
			}
			catch (Exception e)
			{
				Common.logError(e, "MapActivity.WebServiceTask.doInBackground");
			}
			
			return resp;
		}
		
		/**
		 * Runs on the UI thread. wr is null when doInBackground failed, and then no case runs.
		 * bSuccess is used only by TASK_SET_DESTINATION.
		 */
		protected void onPostExecute(WebResponse wr)
		{
			boolean bSuccess = false;
			
			try
			{
				// TASK_SET_DESTINATION keeps its dialog open to show a checkmark on success. On
				// failure it is dismissed in that case's own branch, and with no response here.
				if (_pDlg != null && (_task != TASK_SET_DESTINATION || wr == null))
					_pDlg.dismiss();
				
				if (wr != null)
				{
					// Only the user's tasks (those with their own dialog) that produced a response
					// are recorded, with their input, so a poll does not replace them. The
					// timed-out retry dialog re-runs the recorded task.
					if (_pDlg != null)
					{
						_lastWSTask = _task;
						_lastWSInput = _input;
					}

					switch (_task)
					{
						case TASK_TRIP_STATUS:
							// Only a 200 reply updates the trip; other replies are ignored and the
							// next poll tries again.
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								TripStatusData status = TripStatusData.parseData(wr.getRespData());
								// The cab number is read before updateStatus so a change from 0 to
								// a positive number counts as a newly assigned cab, which forces a
								// re-zoom in updateTripStatus.
								int cabNbr = _trip.getCabNbr();
								_trip.updateStatus(status);

								// A cancelled trip that the server replaced with a new trip number
								// is copied to that number instead of being shown as cancelled.
								if (_trip.isCanceled() && status.getNewTripNbr() > 0)
									copyToNewTrip(status.getNewTripNbr());
								else
									updateTripStatus(true, true, cabNbr == 0 && _trip.getCabNbr() > 0);

								// Keeps _data on the trip's fleet in case the status changed it.
								_data.setFleetId(_trip.getFleetID());
							}
							break;

						case TASK_GEOCODE:
							// Closes the map-it dialog left open while the device lookup fell
							// through to the server.
							_dlgProgress.dismiss();

							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								// Results are appended to the _searchResults kept from the device
								// geocode, which may hold none.
								JSONArray array = new JSONArray(wr.getRespData());
								int n = array.length();

								for (int i = 0; i < n; i++)
								{
									JSONObject obj = array.getJSONObject(i);
									LocationInfo locInfo = LocationInfo.parseGeoInfo(obj);

									if (locInfo != null)
									{
										// Each entry becomes a US-locale Address whose second line
										// reads 'City, ST zip', the form that setAddressFields
										// later splits at its comma.
										Address addr = new Address(Locale.US);
										addr.setAddressLine(0, locInfo.getAddress());
										addr.setAddressLine(1, locInfo.getCity() + ", " + locInfo.getState() + " " + locInfo.getZip());
										addr.setPostalCode(locInfo.getZip());
										addr.setLatitude(locInfo.getLatitude());
										addr.setLongitude(locInfo.getLongitdue());
										addr.setFeatureName(locInfo.getLocationName());
										_searchResults.addAddress(addr);
									}
								}
							}

							// An exact match to the typed street is taken without asking;
							// otherwise the user picks from the list, or sees a failure message
							// when nothing was found.
							if (_searchResults.checkAddressMatches(_enteredAddr))
							{
								_newAddr = _searchResults.getAddresses().get(0);
								finishMapAddr(false);
							}
							else if (_searchResults.getAddressCount() == 0)
								showOkDlg(R.string.dlg_title_addr_lookup, R.string.dlg_msg_search_failed);
							else
								showChooseAddrDlg();
							break;

						case TASK_GET_PLACES:
							// Closes the place search dialog opened in onClick.
							_dlgProgress.dismiss();

							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								JSONArray array = new JSONArray(wr.getRespData());
								int n = array.length();

								for (int i = 0; i < n; i++)
								{
									JSONObject obj = array.getJSONObject(i);
									LocationInfo locInfo = LocationInfo.parseGeoInfo(obj);

									if (locInfo != null)
									{
										Address addr = new Address(Locale.US);
										addr.setAddressLine(0, locInfo.getAddress());
										addr.setAddressLine(1, locInfo.getCity() + ", " + locInfo.getState() + " " + locInfo.getZip());
										addr.setPostalCode(locInfo.getZip());
										addr.setLatitude(locInfo.getLatitude());
										addr.setLongitude(locInfo.getLongitdue());
										addr.setFeatureName(locInfo.getLocationName());
										_searchResults.addAddress(addr);
									}
								}
							}

							// Places always go through the chooser, even a single result, so the
							// user confirms the place.
							if (_searchResults.getAddressCount() == 0)
								showOkDlg(R.string.dlg_title_place_search, R.string.dlg_msg_no_places);
							else
								showChooseAddrDlg();
							break;

						case TASK_REV_GEOCODE:
							// Reached from CallbackHandler when the device reverse lookup found
							// nothing.
							_dlgProgress.dismiss();

							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								JSONArray array = new JSONArray(wr.getRespData());
								int n = array.length();

								for (int i = 0; i < n; i++)
								{
									JSONObject obj = array.getJSONObject(i);
									LocationInfo locInfo = LocationInfo.parseGeoInfo(obj);

									if (locInfo != null)
									{
										Address addr = new Address(Locale.US);
										addr.setAddressLine(0, locInfo.getAddress());
										addr.setAddressLine(1, locInfo.getCity() + ", " + locInfo.getState() + " " + locInfo.getZip());
										addr.setPostalCode(locInfo.getZip());
										addr.setLatitude(locInfo.getLatitude());
										addr.setLongitude(locInfo.getLongitdue());
										addr.setFeatureName(locInfo.getLocationName());
										_searchResults.addAddress(addr);
									}
								}
							}

							// No result shows a message, exactly one is used directly, and two or
							// more are listed for the user.
							if (_searchResults.getAddressCount() == 0)
								showOkDlg(R.string.dlg_title_addr_lookup, R.string.dlg_msg_no_addr);
							else if (_searchResults.getAddressCount() == 1)
							{
								_newAddr = _searchResults.getAddresses().get(0);
								finishMapAddr(false);
							}
							else
								showChooseAddrDlg();
							break;

						case TASK_GET_SITE_FLEET:
						{
							// Starts as no fleet until one is found, either by the background step
							// or in the fleet list parsed here.
							boolean bNoFleet = true;

							if (wr.getExtraInfo().equals(FOUND_FLEET))
								bNoFleet = false;
							else if (wr.getExtraInfo().equals(NO_FLEET) == false && wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								ArrayList<FleetData> fleets = Common.parseFleets(wr.getRespData());

								if (fleets.size() > 0)
								{
									DBAdapter db = DBAdapter.getInstance(getApplicationContext());
									db.open();
									ArrayList<FleetData> dbFleets = db.getFleets();

									// add/update the fleet data
									for (FleetData fleetData : fleets)
									{
										// FleetData equality decides between updating a stored
										// fleet and adding a new one.
										if (dbFleets.contains(fleetData))
											db.updateFleetData(fleetData);
										else
											db.addFleet(fleetData);
									}

									db.close();
									bNoFleet = false;
									_data.setFleetId(fleets.get(0).getID());
								}
							}

							if (bNoFleet == false)
							{
								String fleetId = Common.getHardCodedFleet();

								if (fleetId == null)
									bNoFleet = false;
								else if (_data.getFleetId().equals(fleetId))
									bNoFleet = false;
							}

							// With no fleet, site and fleet are cleared so Confirm shows the
							// no-site message and the vehicle poll, which needs a site, stays
							// idle.
							if (bNoFleet)
							{
								_dlgProgress.dismiss();
								_data.setSite("");
								_data.setFleetId("");
							}
							else if (_dtFuture != null)
							{
								_dlgProgress.dismiss();
							}
							else
								_dtLastVehUpdate = 0L;
						}
						break;

						case TASK_GET_AVAIL_VEH:
						{
							// The dialog is closed only if it is the check-service dialog and
							// still showing, so a different progress dialog opened meanwhile is
							// left alone.
							boolean bDlgVisible = false;

							if (_dlgProgress != null && _dlgProgress.getDlgId() == DLG_ID_PROGRESS_CHECK_SERVICE &&
									_dlgProgress.isHidden() == false)
								bDlgVisible = true;

							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								// Old cab markers go before the new set is drawn. Destinations are
								// added to the matrix in the same order as the markers, which
								// updateCabDistances relies on to pair entry i with marker i.
								clearCabMarkers();

								JSONArray array = new JSONArray(wr.getRespData());
								int n = array.length();

								for (int i = 0; i < n; i++)
								{
									VehicleData veh = VehicleData.parseData(array.getJSONObject(i));
									MapMarker cab = new MapMarker(veh.getMarkerTitle(), veh.getStatus(),
											veh.getLatitude(), veh.getLongitude(), MapMarker.PointType.CAB);
									cab.setDirection(veh.getDirection());
									cab.setSpeed(veh.getSpeed());
									cab.setCabType(veh.getType(), veh.getFleetId());
									addMapMarker(cab, false);
									_googleMatrix.addDestination(veh.getLatitude(), veh.getLongitude());
								}

								if (array.length() > 0)
								{
									if (bDlgVisible)
										_dlgProgress.dismiss();

									// The view follows the vehicles only while the user has not
									// moved the camera.
									if (_bZoomChanged == false)
										setMapZoom();

									// Builds for which isTGIBuild is true skip the distance
									// matrix, so they show no ETA and no cab distances.
									if (Common.isTGIBuild() == false)
									{
										// The matrix reports back off the UI thread, so the label
										// and marker snippets are updated through runOnUiThread.
										_googleMatrix.getResults(new CallbackFunction<Boolean>()
										{
											public void callback(Boolean obj)
											{
												runOnUiThread(new Runnable()
												{
													public void run()
													{
														setETAText();
														updateCabDistances();
													}
												});
											}
										});
									}
								}
								else
								{
									// When the no-cars message is armed, a first empty result only
									// clears the poll timestamp for a quick second try; a second
									// empty result shows the message once and disarms it for the
									// rest of the screen.
									if (_bShowNoVehMsg)
									{
										if (_bTriedAgain)
										{
											if (bDlgVisible)
												_dlgProgress.dismiss();

											_bShowNoVehMsg = false;
											showOkDlg(R.string.dlg_title_no_cars, R.string.dlg_msg_no_cars);
										}
										else
										{
											_bTriedAgain = true;
											_dtLastVehUpdate = 0L;
										}
									}
									else if (bDlgVisible)
										_dlgProgress.dismiss();
								}
							}
							else if (bDlgVisible)
								_dlgProgress.dismiss();
						}
						break;

						case TASK_GET_FLEET:
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								ArrayList<FleetData> fleets = Common.parseFleets(wr.getRespData());

								if (fleets.size() > 0)
								{
									DBAdapter db = DBAdapter.getInstance(getApplicationContext());
									db.open();
									ArrayList<FleetData> dbFleets = db.getFleets();

									// add/update the fleet data
									for (FleetData fleetData : fleets)
									{
										if (dbFleets.contains(fleetData))
											db.updateFleetData(fleetData);
										else
											db.addFleet(fleetData);
									}

									db.close();
									_data.setFleetId(fleets.get(0).getID());
								}
							}
							break;

						case TASK_GOOGLE_ROUTE:
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								GoogleRouteData route = GoogleRouteData.parseResponse(wr.getRespData());

								if (route != null)
								{
									Common.logMessage("Google route: " + route.toString());

									if (_trip != null)
										populateTripTable();
									else
										setETAText();
								}
							}
							break;

						case TASK_DRIVER_MSG:
							// A 200 reply still carries its own success flag; a timeout offers
							// Retry, and any other status reports the message as not sent.
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								WSGenericRespData data = WSGenericRespData.parseData(wr.getRespData());

								if (data.isSuccess())
									showOkDlg(R.string.btn_msg_to_driver, R.string.dlg_msg_message_sent);
								else
									showOkDlg(R.string.btn_msg_to_driver, R.string.dlg_msg_message_not_sent);
							}
							else if (wr.isTimedOut())
								showWSTimedOutDlg();
							else
								showOkDlg(R.string.btn_msg_to_driver, R.string.dlg_msg_message_not_sent);
							break;

						case TASK_CANCEL_TRIP:
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								WSGenericRespData data = WSGenericRespData.parseData(wr.getRespData());

								if (data.isSuccess())
								{
									// On success the trip is marked cancelled and saved locally,
									// with no fleet check.
									_trip.setStatusToCancelled();
									updateTripStatus(true, false, false);
								}
								else
								{
									// The server's error text becomes the dialog message.
									DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_CANCEL_FAILED, false);
									dlg.setMessage(data.getErrorMsg());
									dlg.setTitle("Cancel Failed");
									dlg.show(getFragmentManager(), "dlg_cancel_failed");
								}
							}
							else if (wr.isTimedOut())
								showWSTimedOutDlg();
							break;

						case TASK_LOC_CODE:
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								JSONObject obj = new JSONObject(wr.getRespData());
								LocationInfo locInfo = LocationInfo.parseLocInfo(obj);

								// An empty location id in the reply means the code was not found.
								if (locInfo.getLocationId().length() == 0)
									showOkDlg(R.string.dlg_title_loc_lookup, R.string.dlg_msg_loc_not_found);
								else
								{
									Address addr = new Address(Locale.US);
									addr.setAddressLine(0, locInfo.getAddress());
									addr.setAddressLine(1, locInfo.getCity() + ", " + locInfo.getState() + " " + locInfo.getZip());
									addr.setPostalCode(locInfo.getZip());
									addr.setLatitude(locInfo.getLatitude());
									addr.setLongitude(locInfo.getLongitdue());
									_newAddr = addr;
									// true makes finishMapAddr keep the fleet set by the location
									// code rather than searching by postal code.
									finishMapAddr(true);
								}
							}
							else if (wr.isTimedOut())
								showWSTimedOutDlg();
							break;

						case TASK_CALL_DRIVER:
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								WSGenericRespData data = WSGenericRespData.parseData(wr.getRespData());

								if (data.isSuccess())
									showOkDlg(R.string.dlg_title_call_driver, R.string.dlg_msg_call_driver_success);
								else
								{
									DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_CALL_FAILED, false);
									dlg.setMessage(data.getErrorMsg());
									dlg.setTitle("Request Failed");
									dlg.show(getFragmentManager(), "dlg_call_failed");
								}
							}
							else if (wr.isTimedOut())
								showWSTimedOutDlg();
							break;

						case TASK_GET_PIC_URL:
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								WSGenericRespData data = WSGenericRespData.parseData(wr.getRespData());

								if (data.isSuccess())
								{
									// A successful reply with an empty URL means the driver has no
									// picture; 'N/A' is stored so setDriverImage stops asking, and
									// the placeholder is shown.
									if (data.getErrorMsg().length() == 0)
									{
										// driver does not have a pic, don't ask again
										_trip.setDriverPicURL("N/A");
										_imgDriverPic.setImageDrawable(getResources().getDrawable(R.drawable.pic_ph));
									}
									else
									{
										_trip.setDriverPicURL(data.getErrorMsg());
										// Clearing the check time lets DownloadImageTask fetch at
										// once instead of waiting out the 2-minute spacing that
										// this URL request has just started.
										_dtLastPicCheck = 0;
										DownloadImageTask task = new DownloadImageTask();
										task._picURL = _trip.getDriverPicURL();
										task.execute((Void)null);
									}

									// The URL, or 'N/A', is saved with the trip so it is not asked
									// for again after leaving the screen.
									DBAdapter db = DBAdapter.getInstance(getApplicationContext());
									db.open();
									db.updateTripInfo(_trip);
									db.close();
								}
							}
							break;
							
						case TASK_SET_DESTINATION:
							if (wr.getRespStatus() == HttpURLConnection.HTTP_OK)
							{
								WSGenericRespData data = WSGenericRespData.parseData(wr.getRespData());

								if (data.isSuccess())
								{
									bSuccess = true;
									_trip.setDropStreet(_dropAddr.getAddressLine(0));
									_trip.setDropCityState(Common.getCityState(_dropAddr));
									// Coordinates are stored as integer micro-degrees: a latitude
									// of 36.5 becomes 36500000, and readers divide by 1E6.
									_trip.setDropLat((int) (_dropAddr.getLatitude() * 1E6));
									_trip.setDropLon((int) (_dropAddr.getLongitude() * 1E6));

									DBAdapter db = DBAdapter.getInstance(getApplicationContext());
									db.open();
									db.updateTripInfo(_trip);
									db.close();

									addMapMarker(new MapMarker("", _trip.getDropStreet(),
											_dropAddr.getLatitude(), _dropAddr.getLongitude(),
											MapMarker.PointType.DROP), false);
									setMapZoom();
									// The dialog kept open for this task turns into a confirmation
									// with a checkmark and closes itself after 2000 ms.
									_pDlg.updateMessage("Destination Set");
									_pDlg.showCheckmark();
									_pDlg.autoHideAfterTimeout(2000L);
								}
							}

							// Any failure, including a non-200 status, closes the dialog and
							// offers Try again, which re-runs this task with the same _dropAddr.
							if (bSuccess == false)
							{
								_pDlg.dismiss();
								DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_SET_DEST_FAILED, true);
								dlg.setTitle(R.string.btn_set_destination);
								dlg.setMessage(R.string.dlg_msg_set_dest_failed);
								dlg.setPositiveBtnText(R.string.btn_try_again);
								dlg.show(getFragmentManager(), "dlg_set_dest_failed");
							}
							break;
					}
				}
			}
			catch (Exception e)
			{
				Common.logError(e, "MapActivity.WebServiceTask.onPostExecute");
			}
		}
		
		/**
		 * Counts the entries in a 200 reply's JSON array; null, non-200 and unparsable replies
		 * count as 0, which makes an empty-query place search widen.
		 */
		private int checkPlacesResponse(WebResponse resp)
		{
			int count = 0;
			
			if (resp != null)
			{
				try
				{
					if (resp.getRespStatus() == HttpURLConnection.HTTP_OK)
					{
						JSONArray array = new JSONArray(resp.getRespData());
						count = array.length();
					}
				}
				catch (Exception e)
				{
					Common.logError(e, "MapActivity.WebServiceTask.checkPlacesResponse");
				}
			}
			
			return count;
		}
	}

	/**
	 * Support-library dialog fragment showing the Play services error dialog for the status code
	 * stored in its arguments.
	 */
	public static class ErrorDialogFragment extends DialogFragment
	{
		@NonNull
		@Override
		public Dialog onCreateDialog(@NonNull Bundle savedInstanceState)
		{
			// The key matches DIALOG_ERROR, under which showErrorDialog stores the code.
			int errorCode = getArguments().getInt("dialog_error");
			// REQUEST_RESOLVE_ERROR is the request code the resolution flow returns with.
			return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
		}
	}

	/**
	 * Loads the driver picture for _picURL, first from the shared memory cache and otherwise from
	 * the network at most once every 2 minutes, and shows it in _imgDriverPic.
	 */
	private class DownloadImageTask extends AsyncTask<Void, Void, Bitmap>
	{
		/**
		 * Set by the caller before execute.
		 */
		private String _picURL;
		
		protected Bitmap doInBackground(Void... params)
		{
			Bitmap bm = null;
			long dtNow = System.currentTimeMillis();
			
			try
			{
				// A cached bitmap is returned without touching _dtLastPicCheck.
				bm = _memoryCache.get(_picURL);
				
				if (bm == null)
				{
					// Downloads only when no check is recorded or more than 120000 ms have passed;
					// otherwise null comes back and the image view keeps what it shows.
					if (_dtLastPicCheck == 0 || dtNow - _dtLastPicCheck > 2 * 60000)
					{
						_dtLastPicCheck = dtNow;
						WSHelper ws = WSHelper.getInstance();
						bm = ws.downloadImage(_picURL);
					}
				}
			}
			catch (Exception e)
			{
				Common.logError(e, "MapActivity.DownloadImageTask.doInBackground");
			}
			
			return bm;
		}
		
		protected void onPostExecute(Bitmap bm)
		{
			if (bm != null)
			{
				try
				{
					_imgDriverPic.setImageBitmap(bm);
					
					// Stores the bitmap only when the URL is not cached yet, so an existing entry
					// is kept.
					if (_memoryCache.get(_picURL) == null)
						_memoryCache.put(_picURL, bm);
				}
				catch (Exception e)
				{
					Common.logError(e, "MapActivity.DownloadImageTask.onPostExecute");
				}
			}
		}
	}

	/**
	 * Static with a WeakReference, so a queued message does not keep the activity alive.
	 * CALLBACK_REV_GEOCODE carries the current-address result from getCurrentAddress, and
	 * CALLBACK_GEOCODE the entered-address result from getLocByAddress.
	 */
	static class CallbackHandler extends Handler
	{
		/**
		 * Weak reference to the owning activity, read again on each message.
		 */
		private final WeakReference<MapActivity> _ref;
		
		CallbackHandler(MapActivity ref)
		{
			_ref = new WeakReference<MapActivity>(ref);
		}

		public void handleMessage(Message msg)
		{
			try
			{
				MapActivity ref = _ref.get();

				// _bCancel is set by stopUpdates or by cancelling the find-me or map-it dialog, so
				// a lookup result that arrives afterwards is dropped.
				if (ref._bCancel)
					return;

				switch (msg.what)
				{
					case MyLocation.CALLBACK_REV_GEOCODE:
						// result of the current address lookup
						ref._searchResults = (SearchResults) msg.obj;

						// A null or empty device result falls back to the server reverse geocode,
						// which appends to an empty result set.
						if (ref._searchResults == null || ref._searchResults.getAddressCount() <= 0)
						{
							if (ref._searchResults == null)
								ref._searchResults = new SearchResults();

							ref._wsTasks = ref.new WebServiceTask(WebServiceTask.TASK_REV_GEOCODE);
							ref._wsTasks.execute((Void)null);
						}
						else
						{
							// Closes the find-me dialog opened by getCurrentAddress.
							ref._dlgProgress.dismiss();

							if (ref._searchResults.getAddressCount() == 1)
							{
								ref._newAddr = ref._searchResults.getAddresses().get(0);
								ref.finishMapAddr(false);
							}
							else
								ref.showChooseAddrDlg();
						}
						break;

					case MyLocation.CALLBACK_GEOCODE:
						// result of the entered address lookup
						ref._searchResults = (SearchResults) msg.obj;

						// An unavailable geocoder or no matches hands the lookup to the server
						// with the same entered street, city and state.
						if (ref._searchResults.isServiceNotAvialable() || ref._searchResults.getAddressCount() ==  0)
						{
							ref._wsTasks = ref.new WebServiceTask(WebServiceTask.TASK_GEOCODE);
							ref._wsTasks.execute((Void)null);
						}
						else if (ref._searchResults.isBoundingSearchUsed())
						{
							ref._dlgProgress.dismiss();
							ref.showChooseAddrDlg();
						}
						else
						{
							ref._dlgProgress.dismiss();

							if (ref._searchResults.checkAddressMatches(ref._enteredAddr))
							{
								ref._newAddr = ref._searchResults.getAddresses().get(0);
								ref.finishMapAddr(false);
							}
							else if (ref._searchResults.getAddressCount() == 0)
								ref.showOkDlg(R.string.dlg_title_addr_lookup, R.string.dlg_msg_search_failed);
							else
								ref.showChooseAddrDlg();
						}
						break;

					default:
						break;
				}
			}
			catch (Exception e)
			{
				Common.logError(e, "MapActivity.CallbackHandler.handleMessage");
			}
		}
	}

	/**
	 * Request codes for onActivityResult; each selects one branch there.
	 */
	private static final int REQUEST_BOOK_TRIP = 1;
	private static final int REQUEST_TRIP_DETAIL = 2;
	private static final int REQUEST_CHOOSE_LOC = 3;
	private static final int REQUEST_UPDATE_TRIP = 4;
	private static final int REQUEST_RESOLVE_ERROR = 6;
	private static final int REQUEST_SET_DESTINATION = 7;

	// full screen
	private FrameLayout _parent;
	/**
	 * Place search box, bound only outside TRIP mode.
	 */
	private EditText _txtSearch;
	/**
	 * Shared action button: Set pickup or Set destination in the address modes, Cancel order in
	 * TRIP mode; onClick tells the two uses apart by whether _trip is set.
	 */
	private Button _btnConfirm;
	
	// condensed address layout
	private RelativeLayout _layoutAddrCondensed;
	/**
	 * _lblAddr shows the chosen street and opens the place picker when tapped; _lblExtraInfo shows
	 * the booking date or the ETA.
	 */
	private TextView _lblAddr;
	private TextView _lblExtraInfo;
	
	// full address layout
	private RelativeLayout _layoutAddrFull;
	/**
	 * Street, city and state fields. Any edit sets _bTextChanged, and isAddressSet copies their
	 * trimmed text into _enteredAddr, _enteredCity and _enteredState.
	 */
	private EditText _txtStreet;
	private EditText _txtCity;
	private EditText _txtState;

	// when a trip is found
	private RelativeLayout _layoutTripInfo;
	/**
	 * Trip-mode views, bound only in setUpForTrip; code that uses them runs only when a trip is
	 * shown.
	 */
	private ImageButton _imgMsgIcon;
	private ImageButton _imgPhoneIcon;
	private TableLayout _tableCabInfo;
	private ImageButton _imgCircleNav;
	private LinearLayout _layoutTipAndTrack;
	
	/**
	 * Re-fits the camera to the markers when tapped.
	 */
	private ImageButton _imgNavIcon;
	
	/**
	 * Display type, site, fleet id and server IP for this screen; a new booking needs both site
	 * and fleet non-empty before it can proceed.
	 */
	protected MapData _data;
	/**
	 * Non-null for a booking at a later time; then vehicles are not polled and the label shows
	 * this date instead of an ETA.
	 */
	protected Calendar _dtFuture;
	/**
	 * From the showtrip extra, true by default; controls the Ride Details menu entry.
	 */
	private boolean _bShowTripInfoOption;
	
	/**
	 * Dialog ids for onDialogAction; the progress ids also let TASK_GET_AVAIL_VEH recognise the
	 * check-service dialog through getDlgId.
	 */
	private static final int DLG_ID_PROGRESS_MAP_IT = 1;
	private static final int DLG_ID_PROGRESS_GPS = 2;
	private static final int DLG_ID_PROGRESS_FIND_ME = 3;
	private static final int DLG_ID_PROGRESS_CHECK_SERVICE = 4;
	private static final int DLG_ID_PROGRESS_PLACE_SEARCH = 5;
	private static final int DLG_ID_CHOOSE_ADDR_LIST_ONLY = 6;
	private static final int DLG_ID_CHOOSE_RECENT_ADDR = 7;
	private static final int DLG_ID_MSG_TO_DRIVER = 8;
	private static final int DLG_ID_PROGRESS = 9;
	private static final int DLG_ID_CANCEL_TRIP = 11;
	private static final int DLG_ID_CANCEL_FAILED = 12;
	private static final int DLG_ID_LOC_CODE = 13;
	private static final int DLG_ID_WS_TIMED_OUT = 16;
	private static final int DLG_ID_SET_DEST_FAILED = 17;
	/**
	 * Menu ids produced by getMenuOptions and dispatched in handleMenuClicked.
	 */
	private static final int MENU_ID_VANDERBILT = 1;
	private static final int MENU_ID_RECENT_ADDR = 2;
	private static final int MENU_ID_AIRPORTS = 3;
	private static final int MENU_ID_LOC_CODE= 4;
	private static final int MENU_ID_TRIP_INFO = 10;
	private static final int MENU_ID_SET_DEST = 11;
	
	/**
	 * View tags for the trip's payment, tip and coupon rows. onTouch compares them with ==, which
	 * matches because setUpForTrip sets these same Integer objects as the tags.
	 */
	private static final Integer TAG_PAYMENT = 1;
	private static final Integer TAG_TIP = 2;
	private static final Integer TAG_COUPON = 3;

	/**
	 * Null until onMapReady; drawing code checks it first.
	 */
	protected GoogleMap _map;
	/**
	 * Null until getCurrentAddress first runs. onLocUpdated starts the reverse lookup only while
	 * it is null, so the automatic lookup happens once.
	 */
	protected MyLocation _myLoc;
	/**
	 * Latest device fix, or a manual location from the place picker, used for the location dot,
	 * the zoom and the place search centre.
	 */
	protected Location _currentLoc;

	/**
	 * At most one drop and one pickup marker, each replaced by addMapMarker; cab markers live in a
	 * list that callers clear before redrawing.
	 */
	private MapMarker _dropMarker;
	private MapMarker _pickupMarker;
	protected ArrayList<MapMarker> _cabMarkers;
	/**
	 * Device-location dot and accuracy circle; setMapZoom removes them when location updates stop
	 * or a trip is shown.
	 */
	private Marker _locMarker;
	private Circle _circleLoc;
	/**
	 * _pkupAddr is the pickup, _dropAddr the destination and _newAddr the address being chosen; in
	 * TRIP mode _newAddr is the pickup and serves as the origin for ETA and vehicle lookups.
	 */
	protected Address _pkupAddr;
	private Address _dropAddr;
	protected Address _newAddr;
	/**
	 * The trip shown in TRIP mode, loaded from the local database; null in the address modes.
	 */
	protected DBTripData _trip;
	/**
	 * Fleet record for the trip, null when it is not stored yet; populateTripTable then shows a
	 * blank fleet name.
	 */
	private FleetData _tripFleet;

	// stuff for webservices
	protected WebServiceTask _wsTripStatus;
	protected WebServiceTask _wsAvailVeh;
	protected WebServiceTask _wsTasks;
	/**
	 * Distance matrix from the address to the cabs; its QuickestResult supplies the ETA text.
	 */
	protected GoogleDistMatrix _googleMatrix;
	
	/**
	 * The current progress dialog; each new lookup replaces it, and several result paths dismiss
	 * whichever dialog it holds.
	 */
	protected DlgProgress _dlgProgress;
	/**
	 * Candidates from the latest lookup; the index of each chooser option is its position in this
	 * list.
	 */
	protected SearchResults _searchResults;
	/**
	 * When the GPS dialog opened; 20000 ms later onLocUpdated accepts a fix of any accuracy.
	 */
	protected long _dtFindMeStart;

	/**
	 * Trimmed street, city and state copied from the fields by isAddressSet and used by both
	 * device and server geocoding.
	 */
	protected String _enteredAddr;
	protected String _enteredCity;
	protected String _enteredState;

	protected ImageView _imgDriverPic;
	private TextView _txtPaymentCardNbr;
	private ImageView _imgPaymentCardType;
	/**
	 * Time of the last picture URL request or download, spacing each to one per 2 minutes; 0 means
	 * none yet.
	 */
	protected long _dtLastPicCheck;
	/**
	 * Time of the last trip ETA request; 0 means none, and getTripETA waits 1 minute between
	 * requests.
	 */
	private long _dtLastETAUpdate;

	/**
	 * _bTextChanged means the fields must be geocoded before Confirm; _bCancel drops late lookup
	 * results; _bZoomChanged means the user moved the camera, so automatic zooms hold off;
	 * _bShowNoVehMsg and _bTriedAgain drive the no-cars message.
	 */
	protected volatile boolean _bTextChanged;
	protected volatile boolean _bCancel;
	protected volatile boolean _bZoomChanged;
	protected volatile boolean _bShowNoVehMsg;
	protected volatile boolean _bTriedAgain;
	/**
	 * true while following the cab in a picked-up trip, false while following the device; toggled
	 * by the circle nav button.
	 */
	private boolean _bTrackCab;

	/**
	 * Recent addresses from the database, with new ones inserted at the front; chooser option
	 * indexes map into this list.
	 */
	private ArrayList<RecentAddress> _recentAddresses;

	/**
	 * Bitmap cache kept on the ImageCache fragment so it outlives this activity; set only in TRIP
	 * mode.
	 */
	protected LruCache<String, Bitmap> _memoryCache;

	/**
	 * Time of the last vehicle poll; polls stay at least 30000 ms apart, and setting it to 0 makes
	 * the next tick poll.
	 */
	protected long _dtLastVehUpdate;
	/**
	 * Whether device location updates should run when resumed; onPause records whether they were
	 * running.
	 */
	private boolean _bShouldGetLoc;
	/**
	 * Task code and input of the last user-started request that got a response, re-run by Retry in
	 * the timed-out dialog.
	 */
	protected int _lastWSTask;
	protected String _lastWSInput;
	/**
	 * Set when the destination screen returned an address; onResume consumes it by starting
	 * TASK_SET_DESTINATION.
	 */
	private boolean _bSetDest;

	/**
	 * Poll loop that reposts itself every 2000 ms until onPause or stopUpdates removes it. A due
	 * trip status poll takes the tick; otherwise vehicles are polled for a pickup being chosen for
	 * now, or for a trip still waiting for a cab.
	 */
	private Runnable _updateTask = new Runnable()
	{
		public void run()
		{
			try
			{
				boolean bGetVehs = false;

				if (_trip != null && _trip.isStatusUpdateReady(true))
				{
					_wsTripStatus = new WebServiceTask(WebServiceTask.TASK_TRIP_STATUS);
					_wsTripStatus.execute((Void)null);
				}
				else
				{
					long dtNow = System.currentTimeMillis();

					if (_map != null && _newAddr != null)
					{
						if (_trip != null)
						{
							// For a trip, vehicles are shown only while it is cancelable, for now
							// or due soon, and has no cab assigned.
							if (_trip.isCancelable() && (_trip.isNowTrip() || _trip.isDueSoon()) && _trip.getCabNbr() == 0)
								bGetVehs = true;
						}
						else if (_data.getDisplayType() == MapData.DisplayType.PICKUP && _dtFuture == null)
							bGetVehs = true;
					}

					if (bGetVehs)
					{
						// Vehicles need pickup coordinates and a known site, and at most one poll
						// per 30000 ms; with the last poll at 10000 and now 35000, only 25000 ms
						// have passed, so this tick skips.
						if (_newAddr.hasLatitude() && _newAddr.hasLongitude() && _data.getSite().length() != 0)
						{
							if (_dtLastVehUpdate > 0 && dtNow - _dtLastVehUpdate < 30000)
								bGetVehs = false;
						}
						else
							bGetVehs = false;
					}

					if (bGetVehs)
					{
						_dtLastVehUpdate = dtNow;
						_wsAvailVeh = new WebServiceTask(WebServiceTask.TASK_GET_AVAIL_VEH);
						_wsAvailVeh.execute((Void) null);
					}
				}

				_handler.postDelayed(_updateTask, 2000);
			}
			catch (Exception e)
			{
				Common.logError(e, "MapActivity.updateTask.run");
			}
		}
	};
	/**
	 * Marker ids of cabs added with bUseCustomView; addMapMarker keeps only the latest one.
	 */
	protected ArrayList<String> _markerIds;
	/**
	 * Pressed background for the trip rows: white darkened by 0.15.
	 */
	private int _colorSelected;
	/**
	 * Receives the device geocoding results that MyLocation posts back.
	 */
	private CallbackHandler _callback;

	/**
	 * The address-mode views are bound only outside TRIP mode, and the trip views (with
	 * _lblExtraInfo) only in setUpForTrip. Each mode must touch only its own views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// The map layout is inflated into the base layout's stub, so the base screen's menu
			// and title views sit around it.
			setContentView(R.layout.activity_base);
			
			ViewStub stub = (ViewStub)findViewById(R.id.layoutStub);
			stub.setLayoutResource(R.layout.activity_map);
			stub.inflate();

			_newAddr = null;
			_pkupAddr = null;
			_myLoc = null;
			_map = null;
			_currentLoc = null;
			_dropMarker = null;
			_pickupMarker = null;
			_locMarker = null;
			_circleLoc = null;
			_dropAddr = null;
			_googleMatrix = new GoogleDistMatrix();
			_searchResults = null;
			_bTextChanged = false;
			_bZoomChanged = false;
			_bShowNoVehMsg = false;
			_bTriedAgain = false;
			_bShouldGetLoc = false;	
			_bSetDest = false;
			_dlgProgress = null;
			_callback = new CallbackHandler(this);
			_cabMarkers = new ArrayList<MapMarker>();
			_markerIds = new ArrayList<String>();
			_tripFleet = null;
			_colorSelected = Common.colorDarker(Color.WHITE, 0.15);

			Intent intent = getIntent();
			// Missing map data falls back to a new MapData below; the date extra is null for a
			// booking now.
			_data = intent.getParcelableExtra("com.norrador.taxiapp.mapdata");
			_dtFuture = (Calendar) intent.getSerializableExtra("com.norrador.taxiapp.date");
			_bShowTripInfoOption = intent.getBooleanExtra("com.norrador.taxiapp.showtrip", true);

			_parent = (FrameLayout)findViewById(R.id.frameLayout1);

			_btnConfirm = (Button) findViewById(R.id.btnMapConfirmOrder);
			_btnConfirm.setOnClickListener(this);

			_imgNavIcon = (ImageButton) findViewById(R.id.imgMapNavIcon);
			_imgNavIcon.setOnClickListener(this);

			if (_data == null)
				_data = new MapData();

			// TRIP mode loads the stored trip; the address modes bind the address views and start
			// from any addresses passed in.
			if (_data.getDisplayType() == MapData.DisplayType.TRIP)
			{
				setUpForTrip(intent);
				initMenus(false);
				hideNavMenu();
			}
			else
			{
				initMenus(false);
				findViewById(R.id.layoutTripInfo).setVisibility(View.GONE);
				findViewById(R.id.layoutTrackMeCab).setVisibility(View.GONE);

				_layoutAddrCondensed = (RelativeLayout)findViewById(R.id.layoutAddressCondensed);
				_lblAddr = (TextView) findViewById(R.id.lblAddress);
				_lblExtraInfo = (TextView) findViewById(R.id.lblExtraInfo);

				_layoutAddrFull = (RelativeLayout)findViewById(R.id.layoutAddressFull);
				_txtStreet = (EditText) findViewById(R.id.txtAddress);
				_txtCity = (EditText) findViewById(R.id.txtCity);
				_txtState = (EditText) findViewById(R.id.txtState);
				_txtSearch = (EditText) findViewById(R.id.txtSearchPlaces);

				_lblAddr.setOnClickListener(this);
				findViewById(R.id.btnMapAddress).setOnClickListener(this);
				Button btnSearch = (Button) findViewById(R.id.btnMapSearchPlaces);
				btnSearch.setOnClickListener(this);

				// Without the airport button, the search button is pinned to the right edge in its
				// place.
				if (Common.isTGIBuild())
					findViewById(R.id.imgAirportIcon).setOnClickListener(this);
				else
				{
					findViewById(R.id.imgAirportIcon).setVisibility(View.GONE);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)btnSearch.getLayoutParams();
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					btnSearch.setLayoutParams(rlp);
				}

				// Watching the fields marks any edit, so Confirm geocodes the typed address before
				// using it.
				_txtStreet.addTextChangedListener(this);
				_txtCity.addTextChangedListener(this);
				_txtState.addTextChangedListener(this);

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_layoutAddrFull.getLayoutParams();
				// 8 dp converted to pixels for this display.
				lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
				_layoutAddrFull.setLayoutParams(lp);
				// The form starts collapsed, with the condensed label showing instead.
				_layoutAddrFull.setVisibility(View.INVISIBLE);

				_pkupAddr = intent.getParcelableExtra("com.norrador.taxiapp.pkupaddr");
				_dropAddr = intent.getParcelableExtra("com.norrador.taxiapp.dropaddr");

				_lblAddr.setText("<address not set>");

				if (_pkupAddr != null)
				{
					if (_data.getDisplayType() == MapData.DisplayType.PICKUP)
					{
						_newAddr = _pkupAddr;
						setAddressFields(_pkupAddr, false);
						
						// A passed pickup without coordinates is treated as edited, so Confirm
						// geocodes it first.
						if (_pkupAddr.hasLatitude() == false || _pkupAddr.hasLongitude() == false)
							_bTextChanged = true;
						
						_btnConfirm.setText(R.string.btn_set_pickup);
					}
					else
					{
						if (_dropAddr != null)
						{
							_newAddr = _dropAddr;
							setAddressFields(_dropAddr, false);
						}
						else
							setAddressFields(_pkupAddr, true);

						_btnConfirm.setText(R.string.btn_set_destination);
					}
				}
				else if (_data.isStart())
				{
					// A new booking with no address starts from the device location and is told
					// when no cars are found.
					_bShouldGetLoc = true;
					_bShowNoVehMsg = true; // display msg if no cars found
				}
				
				setETAText();

				_recentAddresses = new ArrayList<RecentAddress>(10);
				DBAdapter db = DBAdapter.getInstance(getApplicationContext());
				db.open();
				db.populateRecentAddrList(_recentAddresses);
				db.close();
			}

			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			// onMapReady follows asynchronously; until then _map stays null.
			mapFragment.getMapAsync(this);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.onCreate");
		}
	}
	
	/**
	 * Stops the poll loop and cancels tasks before leaving, so no result is handled for a closing
	 * screen.
	 */
	public void onBackPressed()
	{
		try
		{
			stopUpdates();
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.onBackPressed");
		}

		super.onBackPressed();
	}

	/**
	 * Handles the results of the screens started from here; only REQUEST_BOOK_TRIP and the code 2
	 * result of REQUEST_TRIP_DETAIL switch this screen to showing a trip.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			boolean bUpdateMap = false;

			if (requestCode == REQUEST_BOOK_TRIP)
			{
				if (resultCode == RESULT_OK)
					bUpdateMap = true;
			}
			else if (requestCode == REQUEST_TRIP_DETAIL)
			{
				// OK from trip details closes this screen; code 2 switches to showing the trip in
				// the result; any other code closes it when no trip is shown and otherwise reloads
				// the stored trip.
				if (resultCode == RESULT_OK)
					finish();
				else if (resultCode == 2)
				{
					bUpdateMap = true;
					Common.SHOW_ACTIVE_TRIP = false;
				}
				else if (_trip == null)
					finish();
				else
				{
					DBAdapter db = DBAdapter.getInstance(getApplicationContext());
					db.open();
					_trip = db.getTripInfo(_trip.getTripNbr());
					db.close();
				}
			}
			else if (requestCode == REQUEST_CHOOSE_LOC)
			{
				if (resultCode == RESULT_OK)
				{
					// Passes the chosen location straight through to this screen's caller.
					setResult(RESULT_OK, data);
					finish();
				}
			}
			else if (requestCode == REQUEST_UPDATE_TRIP)
			{
				if (resultCode == RESULT_OK)
				{
					if (_trip == null)
						finish();
					else
					{
						DBAdapter db = DBAdapter.getInstance(getApplicationContext());
						db.open();
						_trip = db.getTripInfo(_trip.getTripNbr());
						db.close();
						setPaymentBtnUI();
					}
				}
			}
			else if (requestCode == REQUEST_PLACE_PICKER)
			{
				if (resultCode == RESULT_OK)
				{
					Place place = PlacePicker.getPlace(this, data);
					
					if (place != null)
					{
						Common.logMessage("Place: " + place.toString());
						Address addr = Common.placeToAddress(place);
						
						// A place that cannot be turned into an address is reverse geocoded from
						// its coordinates, as a dragged marker would be.
						if (addr == null)
						{
							LatLng p = place.getLatLng();
							
							if (p != null)
							{
								_currentLoc = new Location("Manual");
								_currentLoc.setLatitude(p.latitude);
								_currentLoc.setLongitude(p.longitude);
								getCurrentAddress(_currentLoc);
							}
						}
						else
						{
							_newAddr = addr;
							finishMapAddr(false);
						}
					}
				}
			}
			else if (requestCode == REQUEST_SET_DESTINATION)
			{
				if (resultCode == RESULT_OK)
				{
					// The request is only flagged here; onResume, which runs after this callback,
					// starts it.
					_dropAddr = data.getParcelableExtra("com.norrador.taxiapp.addr");
					
					if (_dropAddr != null)
						_bSetDest = true;
				}
			}

			if (bUpdateMap)
			{
				_bShouldGetLoc = false;
				// The result intent supplies the new map data and the trip number read by
				// setUpForTrip.
				_data = data.getParcelableExtra("com.norrador.taxiapp.mapdata");
				setUpForTrip(data);

				// A trip not due now or soon closes the screen instead of being followed.
				if (_trip != null && (_trip.isNowTrip() || _trip.isDueSoon()))
					setMapZoom();
				else
					finish();
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.onActivityResult");
		}
	}

	/**
	 * Stops location updates and the poll loop while paused, remembering in _bShouldGetLoc whether
	 * updates were running so onResume can restart them.
	 */
	protected void onPause()
	{
		try
		{
			MyLocManager locManager = MyLocManager.getInstance();
			locManager.removeLocListener(this);
			_bShouldGetLoc = locManager.isRunning();
			locManager.stopUpdates();
			_handler.removeCallbacks(_updateTask);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.onPause");
		}

		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();

		try
		{
			fb_setScreenName("Map");		
			getUserInfo();
			MyLocManager locManager = MyLocManager.getInstance();
			locManager.addLocListener(this);
			
			// Restarts location updates only if they ran at pause or a lookup asked for them.
			if (_bShouldGetLoc && locManager.isRunning() == false)
				locManager.startUpdates(getApplicationContext(), false);
			
			// Destination mode never polls; the other modes start the loop 500 ms after resuming.
			if (_data.getDisplayType() != MapData.DisplayType.DROP)
				_handler.postDelayed(_updateTask, 500);
			
			// Refreshes the trip views from the stored trip without asking for a new ETA.
			if (_data.getDisplayType() == MapData.DisplayType.TRIP)
				updateTripViews(false);

			if (_bSetDest)
			{
				_bSetDest = false;
				_wsTasks = new WebServiceTask(WebServiceTask.TASK_SET_DESTINATION);
				_wsTasks.execute((Void)null);
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.onResume");
		}
	}

	/**
	 * Hides the keyboard first, then dispatches by view id; ids not handled here go to
	 * BaseActivity.
	 */
	public void onClick(View v)
	{
		try
		{
			hideKeyboard();

			switch (v.getId())
			{
				case R.id.imgMsgIcon:
				{
					fb_logButtonEvent("Map.Text_Driver");
					DlgEnterText dlgET = DlgEnterText.getInstance(DLG_ID_MSG_TO_DRIVER);
					dlgET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					dlgET.setHint(R.string.hint_driver_note);
					dlgET.setTitle("Message to Driver");
					dlgET.show(getFragmentManager(), "dlg_msg_to_drv");
				}
				break;

				case R.id.imgPhoneIcon:
					fb_logButtonEvent("Map.Call_Driver");
					DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_CALL_DRIVER, true);
					dlg.setMessage(R.string.dlg_msg_call_driver);
					dlg.setTitle(R.string.dlg_title_call_driver);
					dlg.setCancelBtnText(R.string.btn_cancel);
					dlg.setPositiveBtnText(R.string.btn_yes);
					dlg.show(getFragmentManager(), "dlg_call_driver");
					break;
					
				case R.id.imgCircleNavIcon:
					// Toggles between following the cab and following the device; updateTripStatus
					// with false re-applies the choice without writing the trip.
					_bTrackCab = (_bTrackCab ? false : true);
					
					if (_bTrackCab)
					{
						fb_logButtonEvent("Map.Track_Cab");
						_imgCircleNav.setImageDrawable(getResources().getDrawable(R.drawable.nav_circle_blue));
					}
					else
					{
						fb_logButtonEvent("Map.Track_Me");
						_imgCircleNav.setImageDrawable(getResources().getDrawable(R.drawable.nav_circle_gray));
					}
					
					updateTripStatus(false, false, false);
					break;

				case R.id.lblAddress:
					fb_logButtonEvent("Map.Show_Place_Picker");
					showPlacePicker();
					break;

				case R.id.btnMapAddress:
					// The map button geocodes only after an edit; without one it just collapses
					// the form.
					if (isAddressSet())
					{
						if (_bTextChanged)
						{
							fb_logButtonEvent("Map.Map_Address");
							doMapAddress();
						}
						else
							showCondensedAddr(true);
					}
					break;

				case R.id.btnMapSearchPlaces:
				{
					String query = _txtSearch.getText().toString().trim();

					// A destination search needs a place name, and a pickup search needs an
					// address or device location to search around.
					if (_data.getDisplayType() == MapData.DisplayType.DROP && query.length() == 0)
						showOkDlg(R.string.dlg_title_no_name, R.string.dlg_msg_need_place_name);
					else if (_data.getDisplayType() == MapData.DisplayType.PICKUP && _newAddr == null && _currentLoc == null)
						showOkDlg("No Location", "Unable to search for places near you, current location is unknown.");
					else
					{
						showCondensedAddr(true);
						fb_logButtonEvent("Map.Place_Search");
						_dlgProgress = DlgProgress.getInstance(DLG_ID_PROGRESS_PLACE_SEARCH);
						_dlgProgress.setMessage(R.string.dlg_msg_finding_places);
						_dlgProgress.setTitle(R.string.dlg_title_place_search);
						_dlgProgress.show(getFragmentManager(), "dlg_place_search");
						_wsTasks = new WebServiceTask(WebServiceTask.TASK_GET_PLACES);
						_wsTasks._input = query;
						_wsTasks.execute((Void)null);
					}
				}
				break;

				case R.id.imgAirportIcon:
					showAirports();
					break;
					
				case R.id.imgMapNavIcon:
					fb_logButtonEvent("Map.Nav_Icon");
					setMapZoom();
					break;

				case R.id.btnMapConfirmOrder:
					// With a trip shown, the button cancels it after confirmation.
					if (_trip != null)
					{
						fb_logButtonEvent("Map.Cancel_Ride");
						dlg = DlgOKCancel.getInstance(DLG_ID_CANCEL_TRIP, true);
						dlg.setMessage(R.string.dlg_msg_cancel_ride);
						dlg.setTitle(R.string.dlg_title_cancel_ride);
						dlg.setCancelBtnText(R.string.btn_no);
						dlg.setPositiveBtnText(R.string.btn_yes);
						dlg.show(getFragmentManager(), "dlg_cancel");
					}
					else if (isAddressSet())
					{
						// Edited text is geocoded first, and the user confirms again once the
						// address is mapped.
						if (_bTextChanged)
						{
							doMapAddress();
							break;
						}

						boolean bUpdateRecentList = true;
						
						// When changing an existing booking's pickup or destination, the address
						// and map data go back to the caller.
						if (_data.isStart() == false)
						{
							if (_data.getDisplayType() == MapData.DisplayType.PICKUP)
								fb_logButtonEvent("Map.Change_Pickup");
							else
								fb_logButtonEvent("Map.Set_Destination");

							stopUpdates();
							Intent intent = new Intent();
							intent.putExtra("com.norrador.taxiapp.addr", _newAddr);
							intent.putExtra("com.norrador.taxiapp.mapdata", _data);
							setResult(RESULT_OK, intent);
							finish();
						}
						else
						{
							// A new booking proceeds only once finishMapAddr's lookup found a site
							// and a fleet.
							if (_data.getSite().length() > 0 && _data.getFleetId().length() > 0)
							{
								fb_logButtonEvent("Map.Set_Pickup");
								stopUpdates();
								Intent intent = new Intent(this, BookTripActivity.class);
								intent.putExtra("com.norrador.taxiapp.addr", _newAddr);
								intent.putExtra("com.norrador.taxiapp.mapdata", _data);
								intent.putExtra("com.norrador.taxiapp.date", _dtFuture);
								startActivityForResult(intent, REQUEST_BOOK_TRIP);
							}
							else
							{
								bUpdateRecentList = false;
								showOkDlg(R.string.dlg_title_no_site, R.string.dlg_msg_no_site);
							}
						}

						if (bUpdateRecentList)
						{
							// add/update list of recent addresses
							RecentAddress addr = new RecentAddress(_newAddr);
							DBAdapter db = DBAdapter.getInstance(getApplicationContext());
							db.open();

							// RecentAddress equality decides reuse: a known address has its use
							// count raised, a new one goes to the front of the list and into the
							// database.
							if (_recentAddresses.contains(addr))
							{
								addr = _recentAddresses.get(_recentAddresses.indexOf(addr));
								addr.incrementUseCount();
								db.updateRecentAddress(addr);
							}
							else
							{
								_recentAddresses.add(0, addr);
								db.addRecentAddr(addr);
							}

							db.close();
						}
					}
					break;
					
				default:
					super.onClick(v);
					break;
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.onclick");
		}
	}

	public void afterTextChanged(Editable s)
	{
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Any change in the street, city or state fields means the address must be geocoded again.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		_bTextChanged = true;
	}

	public void onMarkerDrag(Marker marker)
	{
	}

	/**
	 * Reverse geocodes the point where a draggable pickup or drop marker was released.
	 */
	public void onMarkerDragEnd(Marker marker)
	{
		try
		{
			Location loc = new Location("Manual");
			loc.setLatitude(marker.getPosition().latitude);
			loc.setLongitude(marker.getPosition().longitude);
			getCurrentAddress(loc);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.onMarkerDragEnd");
		}
	}

	public void onMarkerDragStart(Marker marker)
	{
	}

	public void onMapClick(LatLng p)
	{
		hideKeyboard();
	}

	// implement interface "LocListener"
	public Activity getActivity()
	{
		return this;
	}

	/**
	 * Without a trip, each fix moves the location dot and, unless the user moved the camera, the
	 * zoom, and the first good fix starts a single reverse lookup. With a trip, fixes accurate to
	 * under 71 m move the cab marker, which updateTripStatus leaves to the device while a
	 * picked-up passenger follows themselves.
	 */
	public void onLocUpdated(Location loc)
	{
		if (_trip == null)
		{
			_currentLoc = loc;
			setGPSMarker();
			
			if (_bZoomChanged == false)
				setMapZoom();

			long timeDiff = System.currentTimeMillis() - _dtFindMeStart;

			// A fix is good when accurate to under 71 m or when 20000 ms have passed since the GPS
			// dialog opened: a 90 m fix at 15000 ms waits, the same fix at 21000 ms is used.
			if ((_currentLoc.getAccuracy() < 71 || timeDiff > 20000) && _myLoc == null && _map != null)
			{
				_dlgProgress.dismiss();
				getCurrentAddress(_currentLoc);
			}
		}
		else if (loc.getAccuracy() < 71)
		{
			if (_map != null)
			{
				MapMarker cab;

				// Reuses the first cab marker, or creates one at this fix and removes the pickup
				// marker.
				if (_cabMarkers.size() > 0)
					cab = _cabMarkers.get(0);
				else
				{
					cab = new MapMarker(_trip.getCabDispText(), _trip.getETA(), loc.getLatitude(),
							loc.getLongitude(), MapMarker.PointType.CAB);
					cab.setDirection((int)loc.getBearing());
					cab.setCabType(_trip.getCabType(), _trip.getFleetID());
					addMapMarker(cab, true);
					removePickupMarker();
				}
				
				// Moves the marker only when getTimeSincePositionSet exceeds 4, then re-zooms
				// unless the user moved the camera and the cab is still in view.
				if (cab.getTimeSincePositionSet() > 4)
				{
					cab.updatePosition(loc.getLatitude(), loc.getLongitude());

					if (_bZoomChanged)
					{
						if (_map.getProjection().getVisibleRegion().latLngBounds.contains(cab.getPosition()) == false)
							setMapZoom();
					}
					else
						setMapZoom();
				}
			}
		}
	}

	public void onServiceConnected()
	{
		// Before any trip, lookup or map exists, the GPS wait dialog opens unless a recent fix is
		// already on hand.
		if (_trip == null && _myLoc == null && _map == null)
		{
			if (MyLocManager.getInstance().hasRecentLocFix() == false)
				showGPSDlg();
		}
	}

	// implement interface "OnInputDialogDoneListener"
	public void onInputDialogDone(final int id, final String txt)
	{
		try
		{
			// Input is trimmed, and empty text sends nothing.
			String s = txt.trim();

			switch (id)
			{
				case DLG_ID_MSG_TO_DRIVER:
					if (s.length() > 0)
					{
						fb_logButtonEvent("Map.Text_Driver.Send");
						_wsTasks = new WebServiceTask(WebServiceTask.TASK_DRIVER_MSG);
						_wsTasks._input = s;
						_wsTasks.execute((Void)null);
					}
					break;

				case DLG_ID_LOC_CODE:
					if (s.length() > 0)
					{
						_wsTasks = new WebServiceTask(WebServiceTask.TASK_LOC_CODE);
						_wsTasks._input = s;
						_wsTasks.execute((Void)null);
					}
					break;
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.onInputDialogDone");
		}
	}

	/**
	 * Routes dialog results by dialog id; ids not handled here go to BaseActivity.
	 */
	public void onDialogAction(final int id, final int action, final int option)
	{
		switch (id)
		{
			case DLG_ID_PROGRESS_GPS:
				// Locate reverse geocodes whatever fix is current; Cancel just zooms to what is
				// shown.
				if (action == ACTION_OK)
				{
					// user clicked locate button
					if (_currentLoc != null)
					{
						fb_logButtonEvent("Map.GPS_Fix_Locate");
						getCurrentAddress(_currentLoc);
					}
				}
				else if (action == ACTION_CANCEL)
					setMapZoom();
				break;

			case DLG_ID_PROGRESS_FIND_ME:
				// Cancelling sets _bCancel so CallbackHandler drops the lookup result when it
				// arrives.
				_bCancel = true;
				
				if (_myLoc != null)
					_myLoc.stopLocUpdates();
				break;

			case DLG_ID_PROGRESS_MAP_IT:
				_bCancel = true;
				break;

			case DLG_ID_CHOOSE_ADDR_LIST_ONLY:
				if (action == ACTION_OPTION_SELECTED)
				{
					// an address was selected
					if (option < _searchResults.getAddressCount())
					{
						_newAddr = _searchResults.getAddresses().get(option);
						finishMapAddr(false);
					}
				}
				else if (action == ACTION_EXTRA_BTN)
				{
					// expand the search
					_dlgProgress = DlgProgress.getInstance(DLG_ID_PROGRESS_MAP_IT);
					_dlgProgress.setTitle(R.string.dlg_title_map_it);
					_dlgProgress.setMessage(R.string.dlg_msg_mapping_addr);
					_dlgProgress.show(getFragmentManager(), "dlg_map_it");
					MyLocation ml = MyLocation.getInstance();
					// Expands the search with the current results passed in; the answer returns
					// through the handler as CALLBACK_GEOCODE.
					ml.getLocByAddress(MapActivity.this, _enteredAddr, _enteredCity, _enteredState, _searchResults, _callback);
				}
				break;

			case DLG_ID_CHOOSE_RECENT_ADDR:
				if (action == ACTION_OPTION_SELECTED)
				{
					if (option < _recentAddresses.size())
					{
						_newAddr = _recentAddresses.get(option).toAddress();
						finishMapAddr(false);
					}
				}
				break;

			case DLG_ID_CANCEL_TRIP:
				if (action == ACTION_OK)
				{
					fb_logButtonEvent("Map.Cancel_Ride.Yes");
					_wsTasks = new WebServiceTask(WebServiceTask.TASK_CANCEL_TRIP);
					_wsTasks.execute((Void)null);
				}
				break;
				
			case DLG_ID_AIRPORTS_LIST:
				if (action == ACTION_OPTION_SELECTED)
				{
					// option is the index in the list currently being shown
					Address addr = Locations.getInstance().getAddress(option);

					if (addr != null)
					{
						_newAddr = addr;
						finishMapAddr(false);
					}
				}
				break;
				
			case DLG_ID_CALL_DRIVER:
				if (action == ACTION_OK)
				{
					fb_logButtonEvent("Map.Call_Driver.Yes");
					_wsTasks = new WebServiceTask(WebServiceTask.TASK_CALL_DRIVER);
					_wsTasks.execute((Void)null);
				}
				else
					fb_logButtonEvent("Map.Call_Driver.Cancel");
				break;
			
			case DLG_ID_WS_TIMED_OUT:
				if (action == ACTION_OK)
				{
					// Retry builds a new task from the recorded code and input, since an AsyncTask
					// cannot be executed twice.
					_wsTasks = new WebServiceTask(_lastWSTask);
					_wsTasks._input = _lastWSInput;
					_wsTasks.execute((Void)null);
				}
				break;
				
			case DLG_ID_SET_DEST_FAILED:
				if (action == ACTION_OK)
				{
					_wsTasks = new WebServiceTask(WebServiceTask.TASK_SET_DESTINATION);
					_wsTasks.execute((Void)null);
				}
				break;

			default:
				super.onDialogAction(id, action, option);
				break;
		}
	}
	
	// implement interface OnTouchListener
	public boolean onTouch(View v, MotionEvent event)
	{
		// Gives the payment, tip and coupon rows a pressed look: highlighted on down and while the
		// finger stays inside, white otherwise; a release inside opens that row's screen. Other
		// views go to BaseActivity.
		boolean bHandled = true;
		Object tag = v.getTag();

		if (tag == TAG_PAYMENT || tag == TAG_TIP || tag == TAG_COUPON)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				v.setBackgroundColor(_colorSelected);
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if (Common.pointWithinView(v, event.getX(), event.getY()))
					v.setBackgroundColor(_colorSelected);
				else
					v.setBackgroundColor(Color.WHITE);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				v.setBackgroundColor(Color.WHITE);

				if (Common.pointWithinView(v, event.getX(), event.getY()))
					doTripButtonClick((Integer)tag);

				v.performClick();
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)
				v.setBackgroundColor(Color.WHITE);
			else
				bHandled = false;
		}
		else
			bHandled = super.onTouch(v, event);

		return bHandled;
	}

	@Override
	protected MenuObj[] getMenuOptions()
	{
		// Builds the menu for the mode and returns null, not an empty array, when no entry
		// applies.
		ArrayList<MenuObj> list = new ArrayList<MenuObj>();

		if (_data.getDisplayType() == MapData.DisplayType.TRIP)
		{
			if (_bShowTripInfoOption)
			{
				MenuObj menu = new MenuObj();
				menu.MenuId = MENU_ID_TRIP_INFO;
				menu.MenuText = "Ride Details";
				list.add(menu);
			}
			
			// active trips without a destination can set one
			if (_dropAddr == null)
			{
				if (_trip != null && _trip.isActive())
				{
					MenuObj menu = new MenuObj();
					menu.MenuId = MENU_ID_SET_DEST;
					menu.MenuText = "Set Destination";
					list.add(menu);
				}
			}
		}
		else
		{
			MenuObj menu = new MenuObj();
			menu.MenuId = MENU_ID_RECENT_ADDR;
			menu.MenuText = "Recent Address";
			list.add(menu);
			
			if (Common.isTGIBuild())
			{
				menu  = new MenuObj();
				menu.MenuId = MENU_ID_AIRPORTS;
				menu.MenuText = "Airports/Amtrak/...";
				list.add(menu);
			}
			
			if (Common.isCommodoreBuild() && _data.getDisplayType() == MapData.DisplayType.PICKUP)
			{
				menu = new MenuObj();
				menu.MenuId = MENU_ID_VANDERBILT;
				menu.MenuText = "Vanderbilt Campus";
				list.add(menu);
			}
		}

		return list.size() == 0 ? null : list.toArray(new MenuObj[list.size()]);
	}
	
	@Override
	protected boolean handleMenuClicked(int id)
	{
		// Returns false for ids it does not handle, leaving them to the caller.
		boolean bHandled = true;
		
		switch (id)
		{
			case MENU_ID_VANDERBILT:
				showVanderbiltLocs();
				break;
				
			case MENU_ID_RECENT_ADDR:
				showRecentAddresses();
				break;

			case MENU_ID_LOC_CODE:
			{
				fb_logMenuEvent("Map.Loc_Code");
				DlgEnterText dlgET = DlgEnterText.getInstance(DLG_ID_LOC_CODE);
				dlgET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				dlgET.setTitle(R.string.dlg_title_loc_code);
				dlgET.setMessage(R.string.dlg_msg_loc_code);
				dlgET.show(getFragmentManager(), "dlg_loc_code");
			}
			break;
			
			case MENU_ID_AIRPORTS:
				showAirports();
				break;
				
			case MENU_ID_TRIP_INFO:
				fb_logMenuEvent("Map.Ride_Details");
				// Trip details opens without its map; its result code decides in onActivityResult
				// whether this screen stays.
				Intent intent = new Intent(this, TripDetailsActivity.class);
				intent.putExtra("com.norrador.taxiapp.tripnbr", _trip.getTripNbr());
				intent.putExtra("com.norrador.taxiapp.showmap", false);
				startActivityForResult(intent, REQUEST_TRIP_DETAIL);
				break;
				
			case MENU_ID_SET_DEST:
			{
				fb_logMenuEvent("Map.Set_Destination");
				// Opens a second copy of this screen in destination mode with a copy of _data, so
				// this screen's own data is unchanged.
				Intent i = new Intent(this, MapActivity.class);
				MapData data = new MapData();
				data.copy(_data);
				data.setDisplayType(MapData.DisplayType.DROP);
				i.putExtra("com.norrador.taxiapp.mapdata", data);
				i.putExtra("com.norrador.taxiapp.pkupaddr", _pkupAddr);
				i.putExtra("com.norrador.taxiapp.dropaddr", _dropAddr);
				startActivityForResult(i, REQUEST_SET_DESTINATION);
			}
			break;
			
			default:
				bHandled = false;
				break;
		}
		
		return bHandled;
	}
	
	public void onMapReady(GoogleMap googleMap)
	{
		setUpMap(googleMap);
	}

	/**
	 * Draws a marker for a MapMarker and links the two; nothing happens before the map is ready or
	 * for a marker without a position. Pickup and drop markers replace the previous one and are
	 * draggable only in their own mode, while cab markers are appended to _cabMarkers.
	 */
	protected void addMapMarker(MapMarker marker, boolean bUseCustomView)
	{
		try
		{
			if (_map != null && marker.hasPosition())
			{
				switch (marker.getPointType())
				{
					case PICKUP:
						if (_pickupMarker != null)
						{
							_pickupMarker.getMarker().remove();
							_pickupMarker = null;
						}

						MarkerOptions options = new MarkerOptions();
						options.position(marker.getPosition());
						options.title(getResources().getString(R.string.lbl_map_pickup_addr));
						
						if (marker.getSubtitle() != null && marker.getSubtitle().length() > 0)
							options.snippet(marker.getSubtitle());
						
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin));

						if (_data.getDisplayType() == MapData.DisplayType.PICKUP)
							options.draggable(true);

						_pickupMarker = marker;
						_pickupMarker.setMarker(_map.addMarker(options));
						break;

					case DROP:
						if (_dropMarker != null)
						{
							_dropMarker.getMarker().remove();
							_dropMarker = null;
						}

						options = new MarkerOptions();
						options.position(marker.getPosition());
						options.title(getResources().getString(R.string.lbl_map_drop_addr));
						
						if (marker.getSubtitle() != null && marker.getSubtitle().length() > 0)
							options.snippet(marker.getSubtitle());
						
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.dest_pin));

						if (_data.getDisplayType() == MapData.DisplayType.DROP)
							options.draggable(true);

						_dropMarker = marker;
						_dropMarker.setMarker(_map.addMarker(options));
						break;

					case CAB:

						options = new MarkerOptions();
						options.position(marker.getPosition());

						if (marker.getTitle().length() == 0)
							options.title(getResources().getString(R.string.lbl_map_cab_loc));
						else
							options.title(marker.getTitle());
						
						if (marker.getSubtitle() != null && marker.getSubtitle().length() > 0)
							options.snippet(marker.getSubtitle());

						// Cab type codes pick the icon: 2 and 102 share one, 100 and 103 share
						// another, 3, 99 and 101 have their own, and any other code gets the
						// default pin.
						switch (marker.getCabType())
						{
							case 2:
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tgi_black_car));
								break;

							case 3:
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.minivan_pin));
								break;

							case 99:
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tgi_yellow_car));
								break;

							case 100:
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tgi_red_car));
								break;

							case 101:
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tgi_pfleet_car));
								break;

							case 102:
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tgi_black_car));
								break;

							case 103:
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tgi_red_car));
								break;

							default:
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_pin));
								break;
						}

						Marker cab = _map.addMarker(options);
						marker.setMarker(cab);
						_cabMarkers.add(marker);

						// A custom-view cab's marker id becomes the only entry in _markerIds.
						if (bUseCustomView)
						{
							_markerIds.clear();
							_markerIds.add(cab.getId());
						}
						break;
				}
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.addMapMarker");
		}
	}
	
	/**
	 * Adds the pickup marker only when the pickup has coordinates; its first address line becomes
	 * the snippet when there is one.
	 */
	protected void addPickupMarker()
	{
		if (_pkupAddr != null && _pkupAddr.hasLatitude() && _pkupAddr.hasLongitude())
		{
			if (_pkupAddr.getMaxAddressLineIndex() >= 0)
				addMapMarker(new MapMarker("", _pkupAddr.getAddressLine(0),
						_pkupAddr.getLatitude(), _pkupAddr.getLongitude(), MapMarker.PointType.PICKUP), false);
			else
				addMapMarker(new MapMarker("", null,
						_pkupAddr.getLatitude(), _pkupAddr.getLongitude(), MapMarker.PointType.PICKUP), false);
		}
	}

	/**
	 * Removes each cab marker from the map and the list, taking index 0 n times because the list
	 * shrinks as it goes.
	 */
	protected void clearCabMarkers()
	{
		try
		{
			int n = _cabMarkers.size();
			
			for (int i = 0; i < n; i++)
			{
				_cabMarkers.get(0).getMarker().remove();
				_cabMarkers.remove(0);
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.clearCabMarkers");
		}
	}

	/**
	 * Moves the stored trip to the number the server gave its replacement, then clears the trip's
	 * last status update time.
	 */
	protected void copyToNewTrip(int newTripNbr)
	{
		try
		{
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			db.copyToNewTrip(_trip, newTripNbr);
			db.close();
			_trip.setLastStatusUpdateDt(0);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.copyToNewTrip");
		}
	}
	
	/**
	 * Common end of each address choice: fills the fields, resets ETA state, draws the pickup or
	 * drop marker, clears cabs and zooms. In pickup mode the site and fleet are cleared and found
	 * again from the postal code, unless bLocCode says a location code already set them.
	 */
	protected void finishMapAddr(boolean bLocCode)
	{
		try
		{
			setAddressFields(_newAddr, false);
			_googleMatrix.resetParameters();
			setETAText();

			if (_newAddr.hasLatitude() && _newAddr.hasLongitude())
			{
				String street;

				if (_newAddr.getMaxAddressLineIndex() >= 0)
					street = _newAddr.getAddressLine(0);
				else
					street = "";

				if (_data.getDisplayType() == MapData.DisplayType.PICKUP)
					addMapMarker(new MapMarker("", street, _newAddr.getLatitude(), _newAddr.getLongitude(),
							MapMarker.PointType.PICKUP), false);
				else
					addMapMarker(new MapMarker("", street, _newAddr.getLatitude(), _newAddr.getLongitude(),
							MapMarker.PointType.DROP), false);

				// Cabs found for the previous address no longer apply.
				clearCabMarkers();
				
				setMapZoom();
			}

			_bTextChanged = false;

			if (_data.getDisplayType() == MapData.DisplayType.PICKUP && bLocCode == false)
			{
				_data.setSite("");
				_data.setFleetId("");

				// we need to find the site and fleet for this zip
				if (_newAddr.getPostalCode() != null && _newAddr.getPostalCode().length() > 0)
				{
					_dlgProgress = DlgProgress.getInstance(DLG_ID_PROGRESS_CHECK_SERVICE);
					_dlgProgress.setMessage(R.string.dlg_msg_check_service_cars);
					_dlgProgress.setTitle(R.string.dlg_title_check_service);

					if (Common.isTGIBuild() && Common.getHardCodedFleet() != null)
					{
						// hard-coded fleet and site for VA, MD and DC
						String state = _txtState.getText().toString().toUpperCase(Locale.US);

						// For these three state codes the fleet, site and server are set directly;
						// a booking for later shows no dialog, and a booking now clears the poll
						// timestamp so vehicles load on the next tick.
						if (state.equals("VA") || state.equals("MD") || state.equals("DC"))
						{
							_data.setFleetId(Common.getHardCodedFleet());
							_data.setSite("TGI3251");
							_data.setServerIP("203.0.113.10");

							if (_dtFuture == null)
							{
								_dlgProgress.show(getFragmentManager(), "dlg_check_service");
								_dtLastVehUpdate = 0; // make sure a call to get available vehicles happens right away
							}
						}
					}
					else
					{
						_dlgProgress.show(getFragmentManager(), "dlg_check_service");
						_wsTasks = new WebServiceTask(WebServiceTask.TASK_GET_SITE_FLEET);
						_wsTasks.execute((Void)null);

						// The first city the user maps a pickup in is saved with the user info and
						// also set as a user property.
						if (_user.getCity().length() == 0)
						{
							_user.setCity(Common.getCity(_newAddr));
							saveUserInfo();
							_firebase.setUserProperty("first_open_city", _user.getCity());
						}
					}
				}
			}
			else if (bLocCode)
			{
				// A location code in such a build forces the hard-coded fleet, site and server.
				if (Common.isTGIBuild() && Common.getHardCodedFleet() != null)
				{
					_data.setFleetId(Common.getHardCodedFleet());
					_data.setSite("TGI3251");
					_data.setServerIP("203.0.113.10");
				}
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.finishMapAddr");
		}
	}

	/**
	 * Rebuilds the trip info table from scratch: driver name, fleet name with cab number, plate,
	 * and an ETA row for cancelable trips in builds that use the matrix. With no fleet record and
	 * cab text 12, the second row reads ' #12'.
	 */
	protected void populateTripTable()
	{
		LayoutInflater li = getLayoutInflater();
		TableRow row;
		TextView txt;
		
		_tableCabInfo.removeAllViews();

		row = (TableRow)li.inflate(R.layout.row_text_view, _tableCabInfo, false);
		txt = (TextView)row.findViewById(R.id.txtInfo);
		txt.setText(_trip.getDriverName());
		_tableCabInfo.addView(row);

		row = (TableRow)li.inflate(R.layout.row_text_view, _tableCabInfo, false);
		txt = (TextView)row.findViewById(R.id.txtInfo);
		String temp;
		
		if (_tripFleet == null)
			temp = "";
		else
			temp = _tripFleet.getName();
		
		txt.setText(String.format("%s #%s", temp, _trip.getCabDispText()));
		_tableCabInfo.addView(row);

		row = (TableRow)li.inflate(R.layout.row_text_view, _tableCabInfo, false);
		txt = (TextView)row.findViewById(R.id.txtInfo);
		txt.setText(String.format("Plate: %s", _trip.getPlateNbr()));
		_tableCabInfo.addView(row);
		
		if (_trip.isCancelable() && Common.isTGIBuild() == false)
		{
			row = (TableRow)li.inflate(R.layout.row_text_view, _tableCabInfo, false);
			txt = (TextView)row.findViewById(R.id.txtInfo);
			
			// A missing or non-positive duration leaves the ETA blank.
			if (_googleMatrix.QuickestResult == null || _googleMatrix.QuickestResult.Duration <= 0)
				temp = "";
			else
				temp = _googleMatrix.QuickestResult.getDurationText();

			txt.setText(String.format("ETA: %s", temp));
			_tableCabInfo.addView(row);
		}
	}
	
	protected void removePickupMarker()
	{
		if (_pickupMarker != null)
		{
			_pickupMarker.getMarker().remove();
			_pickupMarker = null;
		}
	}

	/**
	 * A booking date wins, then a positive matrix duration as 'ETA: ...', otherwise the label is
	 * blank.
	 */
	protected void setETAText()
	{
		if (_dtFuture != null)
			_lblExtraInfo.setText(Common.formatDateTime(_dtFuture));
		else if (_googleMatrix.QuickestResult == null || _googleMatrix.QuickestResult.Duration <= 0)
			_lblExtraInfo.setText("");
		else
			_lblExtraInfo.setText(String.format("ETA: %s", _googleMatrix.QuickestResult.getDurationText()));
	}
	
	/**
	 * Fits the camera to the cab, drop and pickup markers plus, when location updates run and no
	 * trip is shown, the device location, and clears _bZoomChanged so automatic zooming resumes.
	 * One point gets a centred zoom; with the device location the zoom is worked out around it;
	 * otherwise close points get a centred zoom and spread ones a bounds fit.
	 */
	protected void setMapZoom()
	{
		LatLngBounds bounds;
		LatLngBounds.Builder builder = LatLngBounds.builder();
		LatLng center = null;
		float zoomLvl = 16f;

		try
		{
			if (_map != null)
			{
				int pointCount = 0;

				for (MapMarker cab : _cabMarkers)
				{
					pointCount++;
					builder.include(cab.getPosition());
				}

				if (_dropMarker != null)
				{
					pointCount++;
					builder.include(_dropMarker.getPosition());
				}
				
				if (_pickupMarker != null)
				{
					pointCount++;
					builder.include(_pickupMarker.getPosition());
				}
				
				if (MyLocManager.getInstance().isRunning() && _currentLoc != null && _trip == null)
				{
					pointCount++;
					center = new LatLng(_currentLoc.getLatitude(), _currentLoc.getLongitude());
					builder.include(center);
					
					float accur = _currentLoc.getAccuracy();
					
					// Zoom by fix accuracy: worse than 1500 m gives 13, worse than 500 m gives 14,
					// otherwise the default 16.
					if (accur > 1500)
						zoomLvl = 13f;
					else if (accur > 500)
						zoomLvl = 14f;
				}
				else
				{
					// The dot and circle are removed whenever the device location is not part of
					// the view.
					if (_circleLoc != null)
					{
						_circleLoc.remove();
						_circleLoc = null;
					}
					
					if (_locMarker != null)
					{
						_locMarker.remove();
						_locMarker = null;
					}
				}
				
				if (pointCount > 0)
				{
					_bZoomChanged = false;
					
					bounds = builder.build();
					
					if (pointCount == 1)
						_map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), zoomLvl), 500, null);
					else if (center != null)
					{
						// we will zoom based on the my location and a point off screen
						float dist1, dist2;
						Location loc1 = new Location(_currentLoc);
						loc1.setLatitude(bounds.southwest.latitude);
						loc1.setLongitude(bounds.southwest.longitude);
						Location loc2 = new Location(_currentLoc);
						loc2.setLatitude(bounds.northeast.latitude);
						loc2.setLongitude(bounds.northeast.longitude);
						
						dist1 = _currentLoc.distanceTo(loc1);
						dist2 = _currentLoc.distanceTo(loc2);
						
						// get zoom level for the bigger of the two distances
						if (dist1 > dist2)
							zoomLvl = zoomLevel(center, dist1);
						else
							zoomLvl = zoomLevel(center, dist2);
						
						Common.logMessage("Zoom lvl:" + zoomLvl);
						
						if (zoomLvl > 16f)
							zoomLvl = 16f;

						_map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLvl), 500, null);
					}
					else
					{
						double latSpan = Math.abs(bounds.southwest.latitude - bounds.northeast.latitude);
						double lonSpan = Math.abs(bounds.southwest.longitude - bounds.northeast.longitude);
						Common.logMessage(String.format(Locale.US, "setMapZoom - points span: %f, %f",
								latSpan, lonSpan));

						// Points within 0.006 degrees in both directions are zoomed around their
						// centre: spans of 0.004 and 0.005 stay at zoom 16, while a span of 0.01
						// fits the bounds with 75 px of padding.
						if (latSpan < 0.006 && lonSpan < 0.006)
							_map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), zoomLvl), 500, null);
						else
							_map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75), 500, null);
					}
				}
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.setMapZoom");
		}
	}
	
	/**
	 * Lists _searchResults by feature name and city/state in result order; the expand-search
	 * button appears only after a bounding search.
	 */
	protected void showChooseAddrDlg()
	{
		try
		{
			if (_searchResults == null)
				_searchResults = new SearchResults();

			DlgChooseAddr dlg = DlgChooseAddr.getInstance(DLG_ID_CHOOSE_ADDR_LIST_ONLY);

			if (_searchResults.isBoundingSearchUsed())
				dlg.setExpandSearchBtnVisible(true);

			for (Address addr: _searchResults.getAddresses())
			{
				String name = addr.getFeatureName();

				if (name != null && name.length() > 0)
					dlg.addOption(name + " - " + Common.getAddressCityState(addr));
				else
					dlg.addOption(Common.getAddressCityState(addr));
			}

			dlg.show(getFragmentManager(), "dlg_choose_addr");
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.showChooseAddrDlg");
		}
	}
	
	/**
	 * Offers Retry, which onDialogAction handles by re-running _lastWSTask with _lastWSInput.
	 */
	protected void showWSTimedOutDlg()
	{
		DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_WS_TIMED_OUT, true);
		dlg.setTitle("Poor Internet Connection");
		dlg.setMessage("Request timed out, would you like to try again?");
		dlg.setPositiveBtnText("Retry");
		dlg.show(getFragmentManager(), "dlg_timed_out");
	}
	
	/**
	 * Sets each cab marker's snippet to the matrix distance at the same index, relying on the
	 * destinations having been added in marker order.
	 */
	protected void updateCabDistances()
	{
		try
		{
			int n = _cabMarkers.size();
			
			for (int i = 0; i < n; i++)
				_cabMarkers.get(i).getMarker().setSnippet(_googleMatrix.getObjAtIndex(i).getDistanceText());
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.updateCabDistances");
		}
	}

	/**
	 * Redraws after a trip change. bUpdateTrip saves the trip first, bCheckNewFleet then loads its
	 * fleet and fetches it from the server when not stored, and bCabAssigned forces a re-zoom even
	 * after the user moved the camera.
	 */
	protected void updateTripStatus(boolean bUpdateTrip, boolean bCheckNewFleet, boolean bCabAssigned)
	{
		try
		{
			DBAdapter db;

			if (bUpdateTrip)
			{
				db = DBAdapter.getInstance(getApplicationContext());
				db.open();
				db.updateTripInfo(_trip);

				if (bCheckNewFleet)
				{
					_tripFleet = db.getFleetData(_trip.getFleetID());
					
					if (_tripFleet == null)
					{
						_data.setFleetId("");
						_wsTasks = new WebServiceTask(WebServiceTask.TASK_GET_FLEET);
						_wsTasks.execute((Void)null);
					}
					else
						_data.setFleetId(_tripFleet.getID());
				}

				db.close();
			}
			
			boolean bAddCab = true;
			
			// After pickup, following the device starts location updates if the service is
			// enabled; while updates run, a cab marker moved by the device within the last 30 is
			// not overwritten by the server's cab position.
			if (_trip.isPickedUp() && _bTrackCab == false)
			{
				MyLocManager locManager = MyLocManager.getInstance();

				if (locManager.isRunning() == false)
				{
					// if location services is off, then we will not change it
					if (MyLocManager.isServiceEnabled(getApplicationContext()))
					{
						_bShouldGetLoc = true;
						locManager.startUpdates(getApplicationContext(), false);
					}
				}
				else
				{
					// make sure we don't update cab maker with cab location
					for (MapMarker cab : _cabMarkers)
					{
						if (cab.getTimeSincePositionSet() < 30)
							bAddCab = false;
					}
				}
			}
			else
				stopLocUpdates();
			
			if (bAddCab && _trip.hasCabLocation())
			{
				// The pickup marker is hidden after pickup and restored before it.
				if (_trip.isPickedUp())
					removePickupMarker();
				else if (_pickupMarker == null)
					addPickupMarker();
				
				clearCabMarkers();
				MapMarker cabMarker = new MapMarker(_trip.getCabDispText(), _trip.getETA(),
						_trip.getCabLat() / 1E6, _trip.getCabLon() / 1E6, MapMarker.PointType.CAB);
				cabMarker.setDirection(_trip.getCabDirection());
				cabMarker.setSpeed(_trip.getCabSpeed());
				cabMarker.setCabType(_trip.getCabType(), _trip.getFleetID());
				addMapMarker(cabMarker, true);

				if (_bZoomChanged == false || bCabAssigned)
				{
					// The zoom runs after 1000 ms and then sets _bZoomChanged, so later status
					// polls leave the camera alone until a cab is assigned or the nav button
					// re-zooms.
					_handler.postDelayed(new Runnable()
					{
						public void run()
						{
							setMapZoom();
							_bZoomChanged = true;
						}
					}, 1000);
				}
			}

			updateTripViews(bUpdateTrip);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.updateTripStatus");
		}
	}
	
	protected void updateTripViews(boolean bTripStatusUpdated)
	{
		// Sets the title, the trip card and the buttons from the trip's state. Message and phone
		// show only while active and not picked up; a cancelable trip keeps the Cancel button, and
		// a picked-up trip swaps it for the tip and tracking row.
		if (_trip.isNotFound())
			setTitleText("");
		else
			setTitleText(_trip.getStatusDispTxt());

		if (_trip.showDetailsOnMap())
		{
			_layoutTripInfo.setVisibility(View.VISIBLE);

			if (_trip.isActive() && _trip.isPickedUp() == false)
			{
				_imgMsgIcon.setVisibility(View.VISIBLE);
				_imgPhoneIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				_imgMsgIcon.setVisibility(View.GONE);
				_imgPhoneIcon.setVisibility(View.GONE);
			}

			setDriverImage();

			// may need to get new ETA
			if (_trip.isCancelable() && Common.isTGIBuild() == false)
			{
				// A new ETA is asked for only after a status update, and getTripETA spaces those
				// to one per minute.
				if (bTripStatusUpdated)
					getTripETA();
			}
			else
			{
				_googleMatrix.resetParameters();
				populateTripTable();
			}

			if (_trip.isPickedUp())
				_imgCircleNav.setVisibility(View.VISIBLE);
			else
				_imgCircleNav.setVisibility(View.INVISIBLE);
		}
		else
			_layoutTripInfo.setVisibility(View.GONE);

		if (_trip.isCancelable())
		{
			_layoutTipAndTrack.setVisibility(View.GONE);
			_btnConfirm.setVisibility(View.VISIBLE);
			_imgNavIcon.setVisibility(View.VISIBLE);
		}
		else if (_trip.isPickedUp())
		{
			_layoutTipAndTrack.setVisibility(View.VISIBLE);
			_imgNavIcon.setVisibility(View.GONE);
			_btnConfirm.setVisibility(View.GONE);
		}
		else
		{
			_layoutTipAndTrack.setVisibility(View.GONE);
			_btnConfirm.setVisibility(View.GONE);
		}
	}

	/**
	 * _bCancel is reset so the handler accepts the result, which arrives as CALLBACK_GEOCODE.
	 */
	private void doMapAddress()
	{
		// look up the entered address
		_dlgProgress = DlgProgress.getInstance(DLG_ID_PROGRESS_MAP_IT);
		_dlgProgress.setTitle(R.string.dlg_title_map_it);
		_dlgProgress.setMessage(R.string.dlg_msg_mapping_addr);
		_dlgProgress.show(getFragmentManager(), "dlg_map_it");
		_bCancel = false;
		MyLocation ml = MyLocation.getInstance();
		// null is passed where the expand-search path passes the current results.
		ml.getLocByAddress(MapActivity.this, _enteredAddr, _enteredCity, _enteredState, null, _callback);
	}

	private void doTripButtonClick(Integer tag)
	{
		try
		{
			// Each screen opened here returns through REQUEST_UPDATE_TRIP, which reloads the trip
			// and its payment display.
			if (tag.equals(TAG_PAYMENT))
			{
				fb_logButtonEvent("Map.Payment_Method");
				Intent intent = new Intent(this, PaymentActivity.class);
				intent.putExtra("com.norrador.taxiapp.tripnbr", _trip.getTripNbr());
				startActivityForResult(intent, REQUEST_UPDATE_TRIP);
			}
			else if (tag.equals(TAG_TIP))
			{
				String tipJSON = _trip.getTipDataJSON();

				// An empty tip JSON means the ride is not paid with a stored card, so the tip
				// cannot be changed here.
				if (tipJSON.length() > 0)
				{
					fb_logButtonEvent("Map.Change_Tip");
					Intent intent = new Intent(this, TipActivity.class);
					intent.putExtra("com.norrador.taxiapp.tripnbr", _trip.getTripNbr());
					startActivityForResult(intent, REQUEST_UPDATE_TRIP);
				}
				else
					showOkDlg("Change Tip", "You are not paying for this ride with a stored credit card.  Please pay your tip in the cab.");
			}
			else if (tag.equals(TAG_COUPON))
			{
				fb_logButtonEvent("Map.Promo_Code");
				Intent intent = new Intent(this, PromoCodesActivity.class);
				intent.putExtra("com.norrador.taxiapp.tripnbr", _trip.getTripNbr());
				intent.putExtra("com.norrador.taxiapp.allowselect", true);
				startActivityForResult(intent, REQUEST_UPDATE_TRIP);
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.doTripButtonClick");
		}
	}

	/**
	 * Sets _myLoc non-null, which stops onLocUpdated from starting another lookup. _bCancel is
	 * reset so the handler accepts the result, which arrives as CALLBACK_REV_GEOCODE.
	 */
	private void getCurrentAddress(Location loc)
	{
		try
		{
			// MyLocation is a shared instance; the location is set on it before getCurrentAddress
			// asks for that location's address.
			if (_myLoc == null)
				_myLoc = MyLocation.getInstance();

			_bCancel = false;

			_dlgProgress = DlgProgress.getInstance(DLG_ID_PROGRESS_FIND_ME);
			_dlgProgress.setMessage(R.string.dlg_msg_rev_geocode);
			_dlgProgress.setTitle(R.string.dlg_title_gps_fix);
			_dlgProgress.show(getFragmentManager(), "dlg_find_me");

			_myLoc.setCurrentLocation(loc);
			_myLoc.getCurrentAddress(this, _callback);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.getCurrentAddress");
		}
	}

	private void getTripETA()
	{
		// Asks the matrix for the time from the pickup to the cab at most once per 60000 ms, then
		// rebuilds the table on the UI thread; without a cab location the table is rebuilt at once
		// with a blank ETA.
		final long MIN_LOOKUP_TIME = 1 * 60 * 1000;
		
		if (_trip.hasCabLocation())
		{
			long dtNow = System.currentTimeMillis();

			if (_dtLastETAUpdate == 0 || dtNow - _dtLastETAUpdate >= MIN_LOOKUP_TIME)
			{
				// update eta
				_dtLastETAUpdate = dtNow;
				_googleMatrix.resetParameters();
				_googleMatrix.addOrigin(_newAddr.getLatitude(), _newAddr.getLongitude());
				_googleMatrix.addDestination(_trip.getCabLat() / 1E6, _trip.getCabLon() / 1E6);

				_googleMatrix.getResults(new CallbackFunction<Boolean>()
				{
					public void callback(Boolean obj)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								populateTripTable();
							}
						});
					}
				});
			}
		}
		else
			populateTripTable();
	}

	private void hideKeyboard()
	{
		try
		{
			// Uses the root layout's window token, so the keyboard closes whichever field has
			// focus.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_parent.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.hideKeyboard");
		}
	}

	private boolean isAddressSet()
	{
		// Checks street, city and state in that order and stops at the first empty one with a
		// toast; values already checked stay in the _entered fields even when a later one fails.
		boolean bSet = false;
		_enteredAddr = _txtStreet.getText().toString().trim();

		if (_enteredAddr.length() == 0)
			Toast.makeText(this, R.string.msg_map_no_address, Toast.LENGTH_LONG).show();
		else
		{
			_enteredCity = _txtCity.getText().toString().trim();

			if (_enteredCity.length() == 0)
				Toast.makeText(this, R.string.msg_map_no_city, Toast.LENGTH_LONG).show();
			else
			{
				_enteredState = _txtState.getText().toString().trim();

				if (_enteredState.length() == 0)
					Toast.makeText(this, R.string.msg_map_no_state, Toast.LENGTH_LONG).show();
				else
					bSet = true;
			}
		}

		return bSet;
	}

	private void setAddressFields(Address addr, boolean bCityStateOnly)
	{
		// Copies an address into the fields and label. The city/state text is split at commas, so
		// 'Springfield, IL' gives city 'Springfield' and state 'IL'; text with no comma fails on
		// the second part and is logged, leaving the state field unchanged.
		try
		{
			if (addr.getMaxAddressLineIndex() >= 0 && bCityStateOnly == false)
			{
				String street = addr.getAddressLine(0);

				if (street != null)
				{
					_txtStreet.setText(street);
					_lblAddr.setText(street);
				}
			}

			String [] cityState = Common.getCityState(addr).split(",");
			_txtCity.setText(cityState[0].trim());
			_txtState.setText(cityState[1].trim());

			if (_layoutAddrFull.getVisibility() == View.VISIBLE)
				showCondensedAddr(true);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.setAddressFields");
		}
	}
	
	private void setDriverImage()
	{
		// 'RESET' clears the stored URL so it is asked for again; 'N/A' loads nothing; any other
		// URL is loaded; an empty URL is requested from the server at most every 120000 ms.
		String url = _trip.getDriverPicURL();
		
		if (url.equals("RESET"))
		{
			// refresh driver pic
			url = "";
			_trip.setDriverPicURL(url);
			_dtLastPicCheck = 0;
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			db.updateTripInfo(_trip);
			db.close();
		}
		
		if (url.length() > 0)
		{
			if (url.equals("N/A") == false)
			{
				DownloadImageTask task = new DownloadImageTask();
				task._picURL = url;
				task.execute((Void)null);
			}
		}
		else
		{
			// we'll keep trying every 2 minutes
			long dtNow = System.currentTimeMillis();
			
			if (_dtLastPicCheck == 0 || dtNow - _dtLastPicCheck > 2 * 60000)
			{
				_dtLastPicCheck = dtNow;
				new WebServiceTask(WebServiceTask.TASK_GET_PIC_URL).execute((Void)null);
			}
		}
	}

	private void setGPSMarker()
	{
		// Replaces the location dot and a circle whose radius is the fix accuracy in metres, so a
		// 40 m fix draws a 40 m circle.
		try
		{
			LatLng p = new LatLng(_currentLoc.getLatitude(), _currentLoc.getLongitude());

			CircleOptions circle = new CircleOptions();
			circle.center(p);
			circle.radius(_currentLoc.getAccuracy());
			circle.fillColor(0x330099EE);
			circle.strokeWidth(1f);
			
			if (_circleLoc != null)
			{
				_circleLoc.remove();
				_circleLoc = null;
			}
	
			_circleLoc = _map.addCircle(circle);

			MarkerOptions marker = new MarkerOptions();
			marker.position(p);
			marker.title("My Location");
			marker.anchor(0.5f, 0.5f);
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot));
			
			if (_locMarker != null)
			{
				_locMarker.remove();
				_locMarker = null;
			}

			_locMarker = _map.addMarker(marker);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.setGPSMarker");
		}
	}
	
	private void setPaymentBtnUI()
	{
		// Finds the stored card whose token matches the trip's payment token and shows its type
		// image and number; with no match the views keep what they showed.
		try
		{
			// need to populate the payment button UI
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			ArrayList<DBCCInfo> cards = db.getCreditCards();
			
			for (DBCCInfo card: cards)
			{
				if (card.Token.equals(_trip.getPaymentToken()))
				{
					int id = PaymentActivity.getCardImageId(card.CCType);
					
					if (id != 0)
						_imgPaymentCardType.setImageResource(id);
					
					_txtPaymentCardNbr.setText(card.CCNbr);
					break;
				}
			}
			db.close();
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.setPaymentBtnUI");
		}
	}

	private void setUpForTrip(Intent intent)
	{
		// Switches the layout to trip mode and loads the trip whose number is in the intent, 0
		// when missing. Pickup and drop are rebuilt from the stored micro-degree coordinates, and
		// _data takes the trip's fleet, server and site.
		findViewById(R.id.layoutAddressCondensed).setVisibility(View.GONE);
		findViewById(R.id.layoutAddressFull).setVisibility(View.GONE);
		findViewById(R.id.layoutTripInfo).setVisibility(View.VISIBLE);

		// setETAText also runs here, for the cabs shown while the ride waits for one.
		_lblExtraInfo = (TextView) findViewById(R.id.lblExtraInfo);
		_imgDriverPic = (ImageView) findViewById(R.id.imgDriverPic);
		_imgMsgIcon = (ImageButton) findViewById(R.id.imgMsgIcon);
		_imgPhoneIcon = (ImageButton) findViewById(R.id.imgPhoneIcon);
		_tableCabInfo = (TableLayout) findViewById(R.id.tableCabInfo);
		_imgCircleNav = (ImageButton) findViewById(R.id.imgCircleNavIcon);
		_layoutTripInfo = (RelativeLayout) findViewById(R.id.layoutTripInfo);

		_layoutTipAndTrack = (LinearLayout) findViewById(R.id.layoutTipTrack);
		_imgPaymentCardType = (ImageView) findViewById(R.id.imgPaymentCardType);
		_txtPaymentCardNbr = (TextView) findViewById(R.id.txtPaymentCardNbr);
		View v = findViewById(R.id.layoutPayment);
		v.setTag(TAG_PAYMENT);
		v.setOnTouchListener(this);
		v = findViewById(R.id.layoutChangeTip);
		v.setTag(TAG_TIP);
		v.setOnTouchListener(this);
		v = findViewById(R.id.layoutChangeCoupon);
		v.setTag(TAG_COUPON);
		v.setOnTouchListener(this);
		
		_imgMsgIcon.setOnClickListener(this);
		_imgPhoneIcon.setOnClickListener(this);
		_imgCircleNav.setOnClickListener(this);

		_btnConfirm.setText(R.string.btn_cancel_order);
		_btnConfirm.setCompoundDrawables(null, null, null, null);
		
		DBAdapter db = DBAdapter.getInstance(getApplicationContext());
		db.open();
		_trip = db.getTripInfo(intent.getIntExtra("com.norrador.taxiapp.tripnbr", 0));
		_tripFleet = db.getFleetData(_trip.getFleetID());
		db.close();
		
		// Payment and coupon rows are hidden when the trip has no payment token.
		if (_trip.getPaymentToken().length() == 0)
		{
			findViewById(R.id.layoutPayment).setVisibility(View.INVISIBLE);
			findViewById(R.id.layoutChangeCoupon).setVisibility(View.INVISIBLE);
		}
		else
		{
			// only show coupons if trip is paid with CC
			Common.getInstance().resetCouponData();
			setPaymentBtnUI();
		}
		
		populateTripTable();
		_bTrackCab = false;

		_pkupAddr = new Address(Locale.getDefault());
		_pkupAddr.setAddressLine(0, _trip.getPickupStreet());
		_pkupAddr.setAddressLine(1, _trip.getPickupCityState());
		_pkupAddr.setLatitude(_trip.getPickupLat() / 1E6);
		_pkupAddr.setLongitude(_trip.getPickupLon() / 1E6);
		_pkupAddr.setPostalCode(_trip.getPickupZipCode());
		_newAddr = _pkupAddr;

		if (_trip.hasDropLocation())
		{
			_dropAddr = new Address(Locale.getDefault());
			_dropAddr.setAddressLine(0, _trip.getDropStreet());
			_dropAddr.setAddressLine(1, _trip.getDropCityState());
			_dropAddr.setLatitude(_trip.getDropLat() / 1E6);
			_dropAddr.setLongitude(_trip.getDropLon() / 1E6);
		}
		else
			_dropAddr = null;

		_data.setFleetId(_trip.getFleetID());
		_data.setServerIP(_trip.getServerIP());
		_data.setSite(_trip.getSite());

		// The LruCache lives on the ImageCache fragment so it survives this activity; with
		// LruCache's default sizing it holds up to 10 bitmaps.
		ImageCache ic= ImageCache.getInstance(getFragmentManager());
		_memoryCache = ic._memoryCache;

		if (_memoryCache == null)
		{
			_memoryCache = new LruCache<String, Bitmap>(10);
			ic._memoryCache = _memoryCache;
		}
	}
	
	private void setUpMap(GoogleMap map)
	{
		// Configures the map once it is ready, draws the pickup, drop and any known cab, and sets
		// the first camera; for a new booking with no pickup it starts from the last known
		// location.
		try
		{
			LatLng p = null;
			_map = map;

			if (_map != null)
			{
				_map.setOnMapClickListener(this);
				_map.setOnMarkerDragListener(this);
				_map.getUiSettings().setMapToolbarEnabled(false);
				_map.getUiSettings().setRotateGesturesEnabled(false);

				addPickupMarker();

				if (_dropAddr != null && _dropAddr.hasLatitude() && _dropAddr.hasLongitude())
				{
					if (_dropAddr.getMaxAddressLineIndex() >= 0)
						addMapMarker(new MapMarker("", _dropAddr.getAddressLine(0),
								_dropAddr.getLatitude(), _dropAddr.getLongitude(), MapMarker.PointType.DROP), false);
					else
						addMapMarker(new MapMarker("", null,
								_dropAddr.getLatitude(), _dropAddr.getLongitude(), MapMarker.PointType.DROP), false);
				}

				if (_trip != null)
				{
					p = new LatLng(_trip.getCabLat() / 1E6, _trip.getCabLon() / 1E6);
					
					// A 0 latitude or longitude is taken to mean the cab position is unknown.
					if (p.latitude == 0 || p.longitude == 0)
						p = null;
					else
					{
						// we have a cab location
						if (_trip.isPickedUp())
							removePickupMarker();
						
						MapMarker cab = new MapMarker(_trip.getCabDispText(), _trip.getETA(),
								p.latitude, p.longitude, MapMarker.PointType.CAB);
						cab.setDirection(_trip.getCabDirection());
						cab.setSpeed(_trip.getCabSpeed());
						cab.setCabType(_trip.getCabType(), _trip.getFleetID());
						addMapMarker(cab, true);
					}
				}
				else if (_pkupAddr == null && _data.isStart())
				{
					MyLocManager locManager = MyLocManager.getInstance();
					Location loc = locManager.getLastLocation();
	
					if (loc != null)
						p = new LatLng(loc.getLatitude(), loc.getLongitude());
					
					// A recent fix is reverse geocoded straight away; otherwise, if updates are
					// running and no dialog is up, the GPS wait dialog opens.
					if (locManager.hasRecentLocFix())
					{
						_currentLoc = locManager.getAccurateLocation();
						_bShouldGetLoc = false;
						getCurrentAddress(_currentLoc);
					}
					else if (locManager.isRunning() && _dlgProgress == null)
					{
						// still waiting for a location fix
						showGPSDlg();
					}
				}

				// With nothing to show, the camera jumps to a fixed default view at zoom 4, or to
				// the last location at zoom 14; otherwise the fit runs after 1000 ms.
				if (_pickupMarker == null && _dropMarker == null && _cabMarkers.size() <= 0 && _currentLoc == null)
				{
					if (p == null)
						_map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.8282, -98.5795), 4f));
					else
						_map.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 14f));
				}
				else
				{
					// set bounds some time after map is loaded
					_handler.postDelayed(new Runnable()
					{
						public void run()
						{
							setMapZoom();
						}
					}, 1000);
				}
				
				_map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
				{
					public void onCameraMoveStarted(int reason)
					{
						// 1 is REASON_GESTURE, so only user gestures mark the zoom as changed, not
						// the animations setMapZoom starts.
						if (reason == 1)
						{
							// user moved the map with a gesture
							_bZoomChanged = true;
							Common.logMessage("Camera changed...");
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.setUpMapIfNeeded");
		}
	}
	
	private void showAirports()
	{
		// Loads the locations file on first use; the chosen list position maps back through
		// Locations.getAddress in onDialogAction.
		Locations locs = Locations.getInstance();

		if (locs.isFileLoaded() == false)
			locs.loadFile(getApplicationContext());

		DlgListView dlg = DlgListView.getInstance(DLG_ID_AIRPORTS_LIST, locs.getLocNames(), false);
		dlg.setTitle(R.string.dlg_title_airports_train);
		dlg.setMessage(R.string.dlg_msg_select_loc);
		dlg.show(getFragmentManager(), "dlg_airports_list");
	}

	private void showCondensedAddr(boolean bCondensed)
	{
		// Shows one of the two address layouts and hides the other, both at 0.9 alpha.
		if (bCondensed)
		{
			_layoutAddrFull.setVisibility(View.INVISIBLE);
			_layoutAddrCondensed.setVisibility(View.VISIBLE);
			_layoutAddrCondensed.setAlpha(.9f);
		}
		else
		{
			_layoutAddrCondensed.setVisibility(View.INVISIBLE);
			_layoutAddrFull.setVisibility(View.VISIBLE);
			_layoutAddrFull.setAlpha(.9f);
		}
	}
	
	private void showErrorDialog(int errorCode)
	{
		// Create a fragment for the error dialog
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		// Pass the error that should be displayed
		Bundle args = new Bundle();
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
		// Uses the support fragment manager because ErrorDialogFragment extends the support
		// DialogFragment.
		dialogFragment.show(getSupportFragmentManager(), "errordialog");
	}

	private void showGPSDlg()
	{
		// Non-cancelable wait dialog with Locate and Cancel; its start time opens the 20000 ms
		// window in onLocUpdated.
		_dlgProgress = DlgProgress.getInstance(DLG_ID_PROGRESS_GPS);
		_dlgProgress.setMessage(R.string.dlg_msg_gps_fix);
		_dlgProgress.setPositiveBtnText(R.string.btn_locate);
		_dlgProgress.setNegativeBtnText(R.string.btn_cancel);
		_dlgProgress.setCancelable(false);
		_dlgProgress.setCentered(false);
		_dlgProgress.show(getFragmentManager(), "dlg_gps_fix");
		_dtFindMeStart = System.currentTimeMillis();
	}

	private void showPlacePicker()
	{
		// Opens the place picker around the current address, 0.002 degrees each way, so latitude
		// 36.000 gives 35.998 to 36.002. A repairable Play services error shows a resolution
		// dialog, and unavailable services open the typed address form instead.
		try
		{
			PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

			if (_newAddr != null)
			{
				LatLng sw = new LatLng(_newAddr.getLatitude() - 0.002, _newAddr.getLongitude() - 0.002);
				LatLng ne = new LatLng(_newAddr.getLatitude() + 0.002, _newAddr.getLongitude() + 0.002);
				builder.setLatLngBounds(new LatLngBounds(sw, ne));
			}

			startActivityForResult(builder.build(this), REQUEST_PLACE_PICKER);
		}
		catch (GooglePlayServicesRepairableException e)
		{
			showErrorDialog(e.getConnectionStatusCode());
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			showCondensedAddr(false);
		}
		catch (Exception e)
		{
			Common.logError(e, "MapActivity.showPlacePicker");
		}

	}

	private void showRecentAddresses()
	{
		// Lists recent addresses in list order, so the chosen option indexes _recentAddresses.
		DlgChooseAddr dlg = DlgChooseAddr.getInstance(DLG_ID_CHOOSE_RECENT_ADDR);
		dlg.setTitle(R.string.dlg_title_recent_addresses);

		for (RecentAddress addr: _recentAddresses)
			dlg.addOption(addr.toString());

		dlg.show(getFragmentManager(), "dlg_choose_recent_addr");
	}
	
	private void showVanderbiltLocs()
	{
	}

	private void stopLocUpdates()
	{
		// Clears _bShouldGetLoc so onResume does not restart the updates.
		_bShouldGetLoc = false;
		MyLocManager locManager = MyLocManager.getInstance();
		locManager.stopUpdates();
	}

	private void stopUpdates()
	{
		// Sets _bCancel, stops the poll loop and cancels the three task slots; cancel(true) keeps
		// onPostExecute from running for them.
		_bCancel = true;
		
		_handler.removeCallbacks(_updateTask);

		if (_wsTripStatus != null)
			_wsTripStatus.cancel(true);

		if (_wsTasks != null)
			_wsTasks.cancel(true);
		
		if (_wsAvailVeh != null)
			_wsAvailVeh.cancel(true);
	}
	
	private float zoomLevel(LatLng center, double radius)
	{
		// Picks a zoom that fits a circle 10% larger than radius around center. The circle is
		// drawn briefly to read its radius back and then removed. For radius 1000 m: 1100 / 500
		// gives scale 2.2, log2 of 2.2 is about 1.14, so the zoom is 16 - 1.14 = 14.86, returned
		// as 14.36 after the 0.5 margin.
		float zoomLevel;
		Circle circle = _map.addCircle(new CircleOptions().center(center).radius(radius + 0.1 * radius));

		if (circle != null)
		{
			double scale = circle.getRadius() / 500;
			zoomLevel = (float) (16.0 - Math.log(scale) / Math.log(2));
			circle.remove();
		}
		else
			zoomLevel = 16f;  // failsafe, shouldn't ever get here

		return zoomLevel - 0.5f;
	}
}
