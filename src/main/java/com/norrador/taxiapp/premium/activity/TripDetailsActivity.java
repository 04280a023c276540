/*
 * Shows one booked ride, loaded from the local database by the trip number passed in the intent,
 * and lets the user open its map or fleet info, cancel or delete it, book it again, and rate the
 * driver. onCreate loads the trip and fills the views. onResume starts a self-rescheduling handler
 * task that polls the server for status, and onPause stops it. Server calls run in WebServiceTask,
 * whose onPostExecute writes results back into the shared _trip and _fleet fields and the
 * database, then redraws. Dialog answers come back through the listener methods keyed by the
 * DLG_ID constants, so a dialog's id must match a case there.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.FleetData;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgDateTimePicker;
import com.norrador.taxiapp.premium.dialog.DlgEnterText;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.DlgProgress;
import com.norrador.taxiapp.premium.dialog.DlgRateDriver;
import com.norrador.taxiapp.premium.dialog.DlgRepeatTrip;
import com.norrador.taxiapp.premium.dialog.OnDateTimeSetListener;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.dialog.OnInputDialogDoneListener;
import com.norrador.taxiapp.premium.fragment.ImageCache;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.MyLocation;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.Calendar;

public class TripDetailsActivity extends NewBaseActivity implements
		View.OnClickListener, OnDialogActionListener, OnDateTimeSetListener,
		OnInputDialogDoneListener {

	/**
	 * Ids handed to each dialog's getInstance and returned in the listener callbacks to tell which
	 * dialog answered, so each value must stay distinct.
	 */
	private final static int DLG_ID_CANCEL = 1;
	private final static int DLG_ID_DELETE = 2;
	private final static int DLG_ID_REPEAT = 3;
	private final static int DLG_ID_PROGRESS = 4;
	private final static int DLG_ID_CANCEL_FAILED = 5;
	private final static int DLG_ID_RATE_DRVR = 6;
	private final static int DLG_ID_RATING_COMMENT = 7;
	private final static int DLG_ID_SET_DATE_TIME = 8;

	/**
	 * Starts as the intent extra and is replaced by copyToNewTrip, so deleting and rating after a
	 * server renumbering use the new number.
	 */
	private int _tripNbr;
	/**
	 * Reset to an empty string each time the rating dialog opens, set by the comment dialog, and
	 * sent only when the rating is confirmed with OK.
	 */
	private String _ratingComments;
	protected DBTripData _trip;
	protected FleetData _fleet;
	protected Handler _handler = new Handler();
	protected WebServiceTask _wsTask;
	protected WebServiceTask _wsTaskStatus;
	private Button _btnDelete;
	/**
	 * Null means repeat the ride now; otherwise it holds the chosen future time and also seeds the
	 * picker the next time it opens.
	 */
	private Calendar _dtFuture;
	/**
	 * Set when a paid amount arrives in the intent, cleared by loadTrip if the trip is already
	 * rated, and consumed once in onResume.
	 */
	private boolean _bShowRating;
	/**
	 * Set by a back press, so the rating dialog's answer finishes this screen instead of opening
	 * MainActivity.
	 */
	private boolean _bExitAfterRating;
	protected DlgRateDriver _dlgRateDriver;
	/**
	 * Shared through the ImageCache fragment so downloaded driver pictures can be reused across
	 * activity instances.
	 */
	protected LruCache<String, Bitmap> _memoryCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_tripdetails);

			_trip = null;
			_fleet = null;
			_btnDelete = null;
			_dtFuture = null;
			_bExitAfterRating = false;
			Intent intent = getIntent();
			_tripNbr = intent.getIntExtra("com.norrador.taxiapp.tripnbr", 0);
			boolean bShowMapBtn = intent.getBooleanExtra(
					"com.norrador.taxiapp.showmap", true);
			boolean bForceUpdate = intent.getBooleanExtra(
					"com.norrador.taxiapp.forceupdate", false);
			double paidAmt = intent.getDoubleExtra("com.norrador.taxiapp.paid", 0d);

			// A positive paid amount means the ride was just paid for, so the rating prompt should
			// appear when the screen resumes.
			if (paidAmt > 0d) {
				_bShowRating = true;
			} else {
				_bShowRating = false;
			}

			_btnDelete = (Button) findViewById(R.id.btnDeleteRide);

			// loadTrip must run before populateDetails, which reads _trip, and _btnDelete must
			// already be found because populateDetails sets its text and visibility.
			loadTrip(paidAmt, bForceUpdate);
			populateDetails();
			findViewById(R.id.btnClose).setOnClickListener(this);
			// The handlers for these buttons dereference _trip, so they are wired only when a trip
			// was loaded; otherwise the buttons are hidden and only Close works.
			if (_trip != null) {
				_btnDelete.setOnClickListener(this);
				findViewById(R.id.btnFleetInfo).setOnClickListener(this);
				findViewById(R.id.btnRepeatRide).setOnClickListener(this);
				if (bShowMapBtn) {
					findViewById(R.id.btnShowMap).setOnClickListener(this);
				} else {
					findViewById(R.id.btnShowMap).setVisibility(View.GONE);
				}

				ImageCache ic = ImageCache
						.getInstance(getFragmentManager());
				_memoryCache = ic._memoryCache;
				if (_memoryCache == null) {
					// LruCache counts each entry as size 1 unless sizeOf is overridden, so this
					// holds up to 10 bitmaps; it is stored back in the fragment for reuse.
					final int cacheSize = 10;
					_memoryCache = new LruCache<String, Bitmap>(cacheSize);
					ic._memoryCache = _memoryCache;
				}

			} else {
				findViewById(R.id.btnShowMap).setVisibility(View.GONE);
				findViewById(R.id.layoutTripButtons).setVisibility(View.GONE);
				findViewById(R.id.btnFleetInfo).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.onCreate");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result with RESULT_OK is forwarded to the caller with result code 2 along with its
		// data, and this screen closes.
		if (resultCode == RESULT_OK) {
			setResult(2, data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (_trip == null) {
			super.onBackPressed();
		} else if ((_trip.getDriverRating() < 0)
				&& (_trip.isComplete() || _trip.getPaidAmt() > 0d)) {
			_bExitAfterRating = true;
			showRating();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		try {
			// Polling is started in onResume only when a trip exists, so it is stopped under the
			// same condition; cancel(true) keeps a pending status reply from reaching
			// onPostExecute.
			if (_trip != null) {
				Common.logMessage("Stoping status updates...");
				_handler.removeCallbacks(_updateStatusTask);
				if (_wsTaskStatus != null) {
					_wsTaskStatus.cancel(true);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.onPause");
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			fb_setScreenName("RideDetails");
			getUserInfo();
			if (_trip != null) {
				MyLocation.getInstance().checkLocationCurrent(
						getApplicationContext());

				Common.logMessage("Starting status updates...");
				// The first poll runs after 500 ms, and the task then reposts itself every 2000 ms
				// until onPause removes it.
				_handler.postDelayed(_updateStatusTask, 500);
				if (_bShowRating) {
					// The flag is cleared before the dialog opens, so the rating prompt appears
					// only on the first resume, not on every return to the screen.
					_bShowRating = false;
					if (_trip != null) {
						showRating();
					}
				}
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.onResume");
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnClose:
				onBackPressed();
				break;
			case R.id.btnShowMap:
				Intent intent = new Intent(this, MapActivity.class);
				MapData data = new MapData();
				data.setDisplayType(MapData.DisplayType.TRIP);
				intent.putExtra("com.norrador.taxiapp.mapdata", data);
				intent.putExtra("com.norrador.taxiapp.tripnbr", _trip.getTripNbr());
				intent.putExtra("com.norrador.taxiapp.showtrip", false);
				startActivity(intent);
				break;
			case R.id.btnFleetInfo:
				intent = new Intent(this, FleetInfoActivity.class);
				intent.putExtra("com.norrador.taxiapp.fleetid", _trip.getFleetID());
				intent.putExtra("com.norrador.taxiapp.serverip", _trip.getServerIP());
				startActivity(intent);
				break;
			case R.id.btnDeleteRide:
				// Cancelable trips get a confirmation that cancels on the server; others get one
				// that deletes the local record, matching the button text set in populateDetails.
				if (_trip.isCancelable()) {
					DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_CANCEL,
							true);
					dlg.setMessage(R.string.dlg_msg_cancel_ride);
					dlg.setTitle(R.string.dlg_title_cancel_ride);
					dlg.setCancelBtnText(R.string.btn_no);
					dlg.setPositiveBtnText(R.string.btn_yes);
					dlg.show(getFragmentManager(), "dlg_cancel");
				} else {
					DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_DELETE,
							true);
					dlg.setMessage(R.string.dlg_msg_delete_ride);
					dlg.setTitle(R.string.dlg_title_delete_ride);
					dlg.setPositiveBtnText(android.R.string.yes);
					dlg.show(getFragmentManager(), "dlg_delete");
				}

				break;
			case R.id.btnRepeatRide:
				DlgRepeatTrip.getInstance(DLG_ID_REPEAT).show(
						getFragmentManager(), "dlg_repeat");
				break;
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.onClick");
		}
	}

	@Override
	public void onDialogAction(int id, int action, int option) {
		try {
			switch (id) {
			case DLG_ID_CANCEL:
				if (action == ACTION_OK) {
					// cancel trip on the server
					_wsTask = new WebServiceTask(WebServiceTask.WS_TASK_CANCEL_TRIP);
					_wsTask.execute((Void) null);
				}
				break;
			case DLG_ID_DELETE:
				if (action == ACTION_OK) {
					// delete trip
					deleteTrip();
				}
				break;
			case DLG_ID_REPEAT:
				if (action == ACTION_OPTION_SELECTED) {
					// Option 0 books again now and drops any earlier chosen time; option 1 opens
					// the picker seeded with the earlier choice or the current time, and
					// onDateTimeSet then calls doRepeat.
					if (option == 0) {
						_dtFuture = null;
						doRepeat();
					} else if (option == 1) {
						if (_dtFuture == null) {
							_dtFuture = Calendar.getInstance();
						}

						DlgDateTimePicker dlg = DlgDateTimePicker.getInstance(
								DLG_ID_SET_DATE_TIME, _dtFuture);

						dlg.show(getFragmentManager(), "dlg_date_time");
					}
				}
				break;
			case DLG_ID_RATE_DRVR:
				// The extra button only opens the comment entry; its text is kept in
				// _ratingComments for a later OK.
				if (action == ACTION_EXTRA_BTN) {
					DlgEnterText dlg = DlgEnterText
							.getInstance(DLG_ID_RATING_COMMENT);
					dlg.setInputType(InputType.TYPE_CLASS_TEXT);
					dlg.setTitle(R.string.dlg_title_rating_comments);
					dlg.show(getFragmentManager(), "dlg_enter_comment");
				} else {
					// Any other action stores the chosen option as the rating and saves it without
					// redrawing, but only ACTION_OK sends it to the server with the user's
					// location.
					_trip.setDriverRating(option);
					updateDetails(false);
					if (action == ACTION_OK) {
						// send rating with user loc
						MyLocation.getInstance().getLocAndSendRating(
								getApplicationContext(), _tripNbr, option,
								_ratingComments, _trip.getServerIP());
					}

					// After rating, a back-press flow returns RESULT_OK and closes; otherwise
					// MainActivity is brought forward and CLEAR_TOP removes the activities above
					// it.
					if (_bExitAfterRating) {
						setResult(RESULT_OK);
						finish();
					} else {
						Intent intent = new Intent(this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				break;
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.onDialogAction");
		}
	}

	@Override
	public void onDateTimeSet(int id, Calendar cal) {
		// The picked time replaces _dtFuture, so doRepeat logs a later booking and passes this
		// time on.
		_dtFuture = cal;
		doRepeat();
	}

	@Override
	public void onInputDialogDone(int id, String txt) {
		if (id == DLG_ID_RATING_COMMENT) {
			// Trimmed so padding typed around the comment is not sent with the rating.
			_ratingComments = txt.trim();
		}
	}

	/**
	 * One AsyncTask class serves three server calls chosen by _task: doInBackground returns null
	 * if the call throws, and onPostExecute runs on the UI thread and acts only on a non-null
	 * reply.
	 */
	private class WebServiceTask extends
			AsyncTask<Void, Void, WebResponse> {
		private final int _task;

		private final static int WS_TASK_STATUS = 1;
		private final static int WS_TASK_GET_FLEET_INFO = 2;
		private final static int WS_TASK_CANCEL_TRIP = 3;

		private DlgProgress _pDlg;

		public WebServiceTask(int task) {
			_task = task;
			_pDlg = null;
		}

		@Override
		protected void onPreExecute() {
			// Only cancellation shows a non-dismissable progress dialog; status polls and fleet
			// lookups run without one.
			if (_task == WS_TASK_CANCEL_TRIP) {
				_pDlg = DlgProgress.getInstance(DLG_ID_PROGRESS);
				_pDlg.setMessage("Canceling ride...");
				_pDlg.setCancelable(false);
				_pDlg.show(getFragmentManager(), "dlg_progress_cancel");
			}
		}

		@Override
		protected WebResponse doInBackground(Void... params) {
			WebResponse resp = null;
			try {
				WSHelper ws = WSHelper.getInstance();
				switch (_task) {
				case WS_TASK_STATUS:
					resp = ws.getTripStatus(_trip.getTripNbr(),
							_trip.getServerIP());
					break;
				case WS_TASK_GET_FLEET_INFO:
					_fleet = null;
					resp = ws.getFleetInfo(_trip.getFleetID(),
							_trip.getServerIP());
					break;
				case WS_TASK_CANCEL_TRIP:
					resp = ws.cancelTrip(_trip.getTripNbr(),
							_trip.getServerIP());
					break;
				}
			} catch (Exception e) {
				Common.logError(e,
						"TripDetailsActivity.WebServiceTask.doInBackground");
			}
			return resp;
		}

		@Override
		protected void onPostExecute(WebResponse wr) {
			try {
				if (_pDlg != null) {
					_pDlg.dismiss();
				}
				// A reply with status 200 is parsed per task; a null reply from an exception is
				// ignored, and other statuses are reported only for cancellation.
				if ((wr != null) && wr.getRespStatus() == 200) {
					switch (_task) {
					case WS_TASK_STATUS:
						TripStatusData status = TripStatusData.parseData(wr
								.getRespData());
						_trip.updateStatus(status);
						// When the server reports the canceled trip was replaced by a new number,
						// the local record is copied to it and polling restarts instead of
						// redrawing.
						if (_trip.isCanceled() && status.getNewTripNbr() > 0) {
							copyToNewTrip(status.getNewTripNbr());
						} else {
							updateDetails(true);
						}
						break;
					case WS_TASK_GET_FLEET_INFO:
						ArrayList<FleetData> fleets = Common.parseFleets(wr
								.getRespData());
						// Each parsed fleet is updated if an equal entry is already stored, or
						// added otherwise, and the first one becomes _fleet; an empty list leaves
						// _fleet null, so the next updateDetails asks the server again.
						if (fleets.size() > 0) {
							DBAdapter db = DBAdapter
									.getInstance(getApplicationContext());
							db.open();
							ArrayList<FleetData> dbFleets = db.getFleets();
							for (FleetData fleetData : fleets) {
								if (dbFleets.contains(fleetData)) {
									db.updateFleetData(fleetData);
								} else {
									db.addFleet(fleetData);
								}
							}
							db.close();
							_fleet = fleets.get(0);
						}
						break;
					case WS_TASK_CANCEL_TRIP:
						WSGenericRespData data = WSGenericRespData.parseData(wr
								.getRespData());
						// On success the status is set and saved locally before redrawing; on
						// failure the server's error message is shown in a dialog.
						if (data.isSuccess()) {
							fb_logButtonEvent("RideDetails.Ride_Canceled");
							_trip.setStatusToCancelled();
							updateDetails(true);
						} else {
							DlgOKCancel dlg = DlgOKCancel.getInstance(
									DLG_ID_CANCEL_FAILED, false);
							dlg.setMessage(data.getErrorMsg());
							dlg.setTitle("Cancel Failed");
							dlg.show(getFragmentManager(),
									"dlg_cancel_failed");
						}
						break;
					}
				} else if (wr != null && _task == WS_TASK_CANCEL_TRIP) {
					String title;
					if (wr.isTimedOut()) {
						title = "Poor Internet Connection";
					} else {
						title = "Cancel Ride";
					}
					showOkDlg(title, wr.getRespDescription());
				}
			} catch (Exception e) {
				Common.logError(e,
						"TripDetailsActivity.WebServiceTask.onPostExecute");
			}
		}
	}

	// UPDATE STATUS TASK
	private Runnable _updateStatusTask = new Runnable() {
		@Override
		public void run() {
			// The trip decides whether this tick needs a server call, and the task reposts itself
			// either way, so skipped ticks do not stop polling.
			if (_trip.isStatusUpdateReady(false)) {
				_wsTaskStatus = new WebServiceTask(
						WebServiceTask.WS_TASK_STATUS);
				_wsTaskStatus.execute((Void) null);
			}
			_handler.postDelayed(_updateStatusTask, 2000L);
		}
	};

	/**
	 * Copies the current trip under the new number in the database, switches _tripNbr to it, and
	 * fires an immediate status request instead of waiting for the next tick.
	 */
	protected void copyToNewTrip(int newTripNbr) {
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			db.copyToNewTrip(_trip, newTripNbr);
			_tripNbr = newTripNbr;
			db.close();
			new WebServiceTask(WebServiceTask.WS_TASK_STATUS).execute((Void) null);
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.copyToNewTrip");
		}
	}

	/**
	 * Saves _trip and reloads _fleet from the database; a trip whose fleet is not stored locally
	 * triggers a fleet fetch, whose reply sets _fleet and stores it.
	 */
	protected void updateDetails(boolean bUpdateView) {
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			db.updateTripInfo(_trip);
			_fleet = db.getFleetData(_trip.getFleetID());
			db.close();
			if (bUpdateView) {
				populateDetails();
			}
			if (_fleet == null) {
				// fleet data not stored locally, fetch it from the server
				_wsTask = new WebServiceTask(
						WebServiceTask.WS_TASK_GET_FLEET_INFO);
				_wsTask.execute((Void) null);
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.updateDetails");
		}
	}

	protected void updateFleet() {
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			db.updateFleetData(_fleet);
			db.close();
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.updateFleet");
		}
	}

	private void doRepeat() {
		if (_dtFuture == null) {
			fb_logButtonEvent("RideDetails.Repeat_Ride.Now");
		} else {
			fb_logButtonEvent("RideDetails.Repeat_Ride.Later");
		}

		// BookTripActivity gets the trip number to copy from and the chosen time, which is null
		// for an immediate ride.
		Intent intent = new Intent(this, BookTripActivity.class);
		intent.putExtra("com.norrador.taxiapp.tripnbr", _trip.getTripNbr());
		intent.putExtra("com.norrador.taxiapp.date", _dtFuture);
		startActivity(intent);
	}

	private void deleteTrip() {
		try {
			fb_logButtonEvent("RideDetails.Delete_Ride");
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			// Deletes by _tripNbr, then returns RESULT_OK so the caller knows the ride is gone.
			db.deleteTrip(_tripNbr);
			db.close();
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.deleteTrip");
		}
	}

	private void loadTrip(double paidAmt, boolean bForceUpdate) {
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());
			db.open();
			// The trip stays null when no row matches the number, and every later step checks for
			// that.
			_trip = db.getTripInfo(_tripNbr);
			if (_trip != null) {
				_fleet = db.getFleetData(_trip.getFleetID());
				if (paidAmt > 0d) {
					_trip.setPaidAmt(paidAmt);
				}
				// A forced update resets the last status update time to 0, and the database is
				// written only when the paid amount or this time changed.
				if (bForceUpdate) {
					_trip.setLastStatusUpdateDt(0L);
				}
				if (paidAmt > 0d || bForceUpdate) {
					db.updateTripInfo(_trip);
				}
				// A trip that already has a rating of 0 or more suppresses the prompt even when a
				// paid amount was passed in.
				if (_trip.getDriverRating() >= 0) {
					_bShowRating = false;
				}
			}
			db.close();
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.loadTrip");
		}
	}

	private void populateDetails() {
		try {
			TextView txt = (TextView) findViewById(R.id.txtDetailTripNbr);
			// Every field is checked against a null trip and blanked, so the screen still draws
			// when the trip number matched nothing.
			if (_trip != null) {
				txt.setText(Common.formatTripNbr(_tripNbr));
			} else {
				txt.setText("");
			}

			txt = (TextView) findViewById(R.id.txtDetailName);
			if (_trip != null) {
				txt.setText(_trip.getName());
			} else {
				txt.setText("");
			}

			txt = (TextView) findViewById(R.id.txtDetailPhone);
			if (_trip != null) {
				txt.setText(Common.formatPhoneNbr(_trip.getPhone()));
			} else {
				txt.setText("");
			}

			txt = (TextView) findViewById(R.id.txtDetailPickup);
			if (_trip != null) {
				txt.setText(_trip.getPickupAddress());
			} else {
				txt.setText("");
			}

			txt = (TextView) findViewById(R.id.txtDetailWhen);
			if (_trip != null) {
				if (_trip.isNowTrip()) {
					txt.setText(R.string.txt_now);
				} else {
					txt.setText(Common.formatDateTime(_trip.getDueDT()));
				}
			} else {
				txt.setText("");
			}

			txt = (TextView) findViewById(R.id.txtDetailNotes);
			if (_trip != null) {
				txt.setText(_trip.getNotes());
			} else {
				txt.setText("");
			}

			txt = (TextView) findViewById(R.id.txtDetailStatus);
			if (_trip != null) {
				txt.setText(_trip.getStatusDispTxt());
			} else {
				txt.setText("");
			}

			txt = (TextView) findViewById(R.id.txtDetailFare);
			if (_trip != null) {
				// A positive paid amount replaces the fare and relabels the field as paid;
				// otherwise the quoted fare is shown.
				if (_trip.getPaidAmt() > 0d) {
					txt.setText(Common.formatMoney(_trip.getPaidAmt()));
					((TextView) findViewById(R.id.lblTripFare))
							.setText(R.string.lbl_paid);
				} else {
					txt.setText(Common.formatMoney(_trip.getFare()));
				}
			} else {
				txt.setText("");
			}

			if (_trip != null) {
				// The one button means cancel for cancelable trips and delete for inactive ones,
				// and is hidden for active trips that cannot be canceled.
				if (_trip.isCancelable()) {
					_btnDelete.setText(R.string.btn_cancel_ride);
					_btnDelete.setVisibility(View.VISIBLE);
				} else if (!_trip.isActive()) {
					_btnDelete.setText(R.string.btn_delete_ride);
					_btnDelete.setVisibility(View.VISIBLE);
				} else {
					_btnDelete.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetailsActivity.populateDetails");
		}
	}

	private void showRating() {
		// The comment is cleared so text from an earlier rating is not sent again, and the dialog
		// is shown before the picture loads so the image can arrive later.
		_ratingComments = "";
		_dlgRateDriver = DlgRateDriver.getInstance(DLG_ID_RATE_DRVR);
		_dlgRateDriver.show(getFragmentManager(), "dlg_rate_driver");
		String url = _trip.getDriverPicURL();
		// Empty URLs and the placeholder values N/A and RESET skip the download, leaving the
		// dialog without a driver image.
		if (url.length() > 0 && !url.equals("N/A") && !url.equals("RESET")) {
			DownloadImageTask task = new DownloadImageTask();
			task._picURL = _trip.getDriverPicURL();
			task.execute((Void) null);
		}
	}

	private class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private String _picURL;

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bm = null;
			try {
				// A cached bitmap avoids the network call; a cache miss downloads the picture, and
				// a failure returns null.
				bm = _memoryCache.get(_picURL);
				if (bm == null) {
					bm = WSHelper.getInstance().downloadImage(_picURL);
				}
			} catch (Exception e) {
				Common.logError(e,
						"TripDetailsActivity.DownloadImageTask.doInBackground");
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			if (bm != null) {
				try {
					_dlgRateDriver.setDriverImage(bm);
					// The bitmap is cached only when the URL is absent, so a cache hit is not
					// written again, and the dialog gets the image either way.
					if (_memoryCache.get(_picURL) == null) {
						_memoryCache.put(_picURL, bm);
					}
				} catch (Exception e) {
					Common.logError(e,
							"TripDetailsActivity.DownloadImageTask.onPostExecute");
				}
			}
		}
	}
}
