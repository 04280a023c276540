/*
 * Shows the user's rides in two stacked lists, active and previous, filled from the local database
 * and kept current by polling a web service for trip status. onResume reloads both lists through
 * DBAdapter.populateTripLists and rebuilds the row views. While active rides exist, it also starts
 * a handler loop that every five seconds launches at most one status request; the AsyncTask writes
 * the result back to the database and rebuilds both lists. Touching a row opens the map or the
 * trip details, and each row's repeat button leads through a choice dialog and an optional date
 * picker to the booking screen. onPause removes the loop, and the ride being repeated survives
 * recreation through its trip number.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgDateTimePicker;
import com.norrador.taxiapp.premium.dialog.DlgRepeatTrip;
import com.norrador.taxiapp.premium.dialog.OnDateTimeSetListener;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.Calendar;

public class TripListActivity extends NewBaseActivity implements View.OnClickListener, OnDateTimeSetListener, OnDialogActionListener, View.OnTouchListener {

    /**
     * Alternating row backgrounds, chosen by setViewBgColor from a row's position in its own list;
     * the pressed highlight is derived from COLOR_EVEN.
     */
    private static final int COLOR_EVEN = 0xFFC4D9F2;
    private static final int COLOR_ODD = 0xFFDEF2FF;

    /**
     * Ids handed to the dialogs and given back in onDialogAction and onDateTimeSet, so each result
     * reaches the right branch.
     */
    private static final int DLG_ID_REPEAT = 1;
    private static final int DLG_ID_SET_DATE_TIME = 2;

    protected Handler _handler = new Handler();
    private int _colorHighlight;
    private LinearLayout _layoutActiveRides;
    private LinearLayout _layoutPrevRides;
    private ScrollView _scrollView;
    private TextView _lblNoRides;

    /**
     * Filled in place by DBAdapter.populateTripLists. onDestroy sets them to null, which is why
     * the runnable and populateTripLayouts check for null before using them.
     */
    protected ArrayList<DBTripData> _activeTrips;
    protected ArrayList<DBTripData> _prevTrips;
    /**
     * Ride whose repeat button was tapped last; doRepeat needs it set and reads its trip number.
     */
    protected DBTripData _repeatTrip;
    /**
     * Date chosen for a repeated ride, where null means book it now. It is kept between dialog
     * openings, so the picker reopens at the last chosen value.
     */
    private Calendar _dtFuture;
    /**
     * Stays 0 when the extra is missing, and onResume then falls back to the first active ride.
     */
    private int _tripNbr;  //the trip the user wants to see

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_triplist);

            _lblNoRides = (TextView)findViewById(R.id.lblNoRides);
            _scrollView = (ScrollView)findViewById(R.id.scrollViewTripList);
            _layoutActiveRides = (LinearLayout)findViewById(R.id.layoutActiveRides);
            _layoutPrevRides = (LinearLayout)findViewById(R.id.layoutPreviousRides);

            _activeTrips = new ArrayList<DBTripData>();
            _prevTrips = new ArrayList<DBTripData>();

            // Computed once from COLOR_EVEN with the factor 0.2 and shown while a finger is held
            // on a row in onTouch.
            _colorHighlight = Common.colorDarker(COLOR_EVEN, 0.2);

            _tripNbr = getIntent().getIntExtra("com.norrador.taxiapp.tripnbr", 0);

            // A screen made again (as on rotation) keeps the ride a repeat dialog still open is for.
            if (savedInstanceState != null) {
                // Only the trip number was saved in onSaveInstanceState, so the full record is
                // read again from the database. If the key is absent, Bundle.getInt yields 0.
                DBAdapter db = DBAdapter.getInstance(getApplicationContext());
                db.open();
                _repeatTrip = db.getTripInfo(savedInstanceState.getInt("com.norrador.taxiapp.repeattripnbr"));
                db.close();
            }

            findViewById(R.id.btnClose).setOnClickListener(this);

        }
        catch (Exception ex) {
            Common.logError(ex, "TripListActivity.onCreate");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both lists are emptied and dropped; later readers in this class test for null before
        // use.
        if(_activeTrips != null) {
            _activeTrips.clear();
            _activeTrips = null;
        }
        if(_prevTrips != null) {
            _prevTrips.clear();
            _prevTrips = null;
        }
    }

    @Override
    protected void onPause() {
        try {
            // Stops the five-second status loop while the screen is hidden; onResume posts it
            // again.
            _handler.removeCallbacks(_updateStatusTask);
        }
        catch (Exception ex) {
            Common.logError(ex, "TripListActivity.onPause");
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        DBTripData trip = null;

        super.onResume();
        try {
            // The lists are reloaded from the database before the views are rebuilt, so every
            // return to this screen shows fresh rows.
            fb_setScreenName("MyRides");
            getUserInfo();
            updateTripList();
            populateTripLayouts();
            // One-shot flag held in Common. It is cleared first so that coming back to this screen
            // does not open the map again. The trip number from the intent wins; otherwise the
            // first active ride is used. For example, with _tripNbr 0 and two active rides, the
            // map opens for _activeTrips.get(0).
            if (Common.SHOW_ACTIVE_TRIP) {
                Common.SHOW_ACTIVE_TRIP = false;
                DBAdapter db = DBAdapter.getInstance(getApplicationContext());
                db.open();
                if(_tripNbr > 0) {
                    trip = db.getTripInfo(_tripNbr);
                }
                if(trip == null && _activeTrips != null && _activeTrips.size() > 0) {
                    trip = _activeTrips.get(0);
                }
                if(trip != null) {
                    // The record is saved with its last status update time set to 0 before the map
                    // opens. The database is closed on both branches.
                    trip.setLastStatusUpdateDt(0);
                    db.updateTripInfo(trip);
                    db.close();
                    showMap(trip);
                    // Leaving here skips posting the status loop, because the map screen takes
                    // over.
                    return;
                }
                else {
                    db.close();
                }
            }
            if(_activeTrips != null && _activeTrips.size() > 0) {
                // The first poll runs after half a second; the runnable then reschedules itself
                // every 5000 ms.
                _handler.postDelayed(_updateStatusTask, 500);
            }
        }
        catch (Exception ex) {
            Common.logError(ex, "TripListActivity.onResume");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the trip number goes into the bundle, and onCreate reloads the record from it.
        // Nothing is saved if no repeat was started.
        if (_repeatTrip != null) {
            outState.putInt("com.norrador.taxiapp.repeattripnbr", _repeatTrip.getTripNbr());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.btnRepeat:
                // The tag is the DBTripData attached to the button in populateTripLayouts.
                if(v.getTag() != null) {
                    _repeatTrip = (DBTripData)v.getTag();
                    DlgRepeatTrip.getInstance(DLG_ID_REPEAT).show(getFragmentManager(), "dlg_repeat");
                }
                break;
        }
    }

    @Override
    public void onDateTimeSet(int id, Calendar cal) {
        // Result of the date picker; the chosen time goes straight to the booking screen.
        _dtFuture = cal;
        doRepeat();
    }

    @Override
    public void onDialogAction(int id, int action, int option) {
        switch (id) {
            case DLG_ID_REPEAT:
                if (action == ACTION_OPTION_SELECTED) {
                    // Option 0 repeats the ride now with no date. Option 1 opens the picker,
                    // seeded with the last chosen date or the current time. Other options do
                    // nothing.
                    if (option == 0) {
                        _dtFuture = null;
                        doRepeat();
                    }
                    else if (option == 1) {
                        if(_dtFuture == null) {
                            _dtFuture = Calendar.getInstance();
                        }
                        DlgDateTimePicker dlg = DlgDateTimePicker.getInstance(DLG_ID_SET_DATE_TIME, _dtFuture);
                        dlg.show(getFragmentManager(), "dlg_date_time");
                    }
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch. Only views tagged with a DBTripData, which are the
        // rows, are handled, and only the down, up and cancel actions; everything else returns
        // false.
        boolean bRetVal = true;
        DBTripData trip;

        Object obj = v.getTag();
        if(obj != null && obj instanceof DBTripData) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(_colorHighlight);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                trip = (DBTripData)obj;
                // Restores the row's alternating color from ListIndex, the position assigned when
                // the rows were built; for example, index 3 gets COLOR_ODD.
                setViewBgColor(v, trip.ListIndex);
                // A screen opens only if the finger lifts inside the row, so dragging off the row
                // just removes the highlight. A ride that is active and either a now trip or due
                // soon opens the map; any other ride opens its details.
                if(Common.pointWithinView(v, event.getX(), event.getY())) {
                    if(trip.isActive() && (trip.isNowTrip() || trip.isDueSoon())) {
                        showMap(trip);
                    }
                    else {
                        showTripDetail(trip);
                    }
                }

                // Runs on every up event, whether or not the finger lifted inside the row.
                v.performClick();
            }
            else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                trip = (DBTripData)obj;
                setViewBgColor(v, trip.ListIndex);
            }
            else {
                bRetVal = false;
            }
        }
        else {
            bRetVal = false;
        }

        return bRetVal;
    }

    /**
     * Rebuilds both row lists from scratch and switches between the empty label and the scroll
     * view. ListIndex restarts at 0 for each list, so colors alternate within each section.
     */
    protected void populateTripLayouts() {
        LayoutInflater li;
        TextView txt;
        View v;
        Button btn;
        int i, n;
        DBTripData trip;

        try {
            // If either list is null, which happens after onDestroy, nothing is changed.
            if(_activeTrips == null || _prevTrips == null) {
                return;
            }
            else if(_activeTrips.size() == 0 && _prevTrips.size() == 0) {
                // With both lists empty, the scroll view is hidden and the no-rides label is
                // shown.
                _scrollView.setVisibility(View.INVISIBLE);
                _lblNoRides.setVisibility(View.VISIBLE);
            }
            else {
                _lblNoRides.setVisibility(View.INVISIBLE);
                _scrollView.setVisibility(View.VISIBLE);

                li = LayoutInflater.from(this);
                // Old rows are removed first, so repeated calls on each resume and each status
                // result do not duplicate them.
                _layoutActiveRides.removeAllViews();
                n = _activeTrips.size();
                for(i = 0; i < n; i += 1) {
                    trip = _activeTrips.get(i);
                    trip.ListIndex = i;

                    // Inflated with the parent only for layout parameters and not attached; it is
                    // added explicitly after setup.
                    v = li.inflate(R.layout.li_trip, _layoutActiveRides, false);
                    v.setTag(trip);
                    v.setOnTouchListener(this);

                    setViewBgColor(v, i);

                    txt = (TextView)v.findViewById(R.id.txtTripListAddr);
                    txt.setText(trip.getAddresses());

                    txt = (TextView)v.findViewById(R.id.txtTripListBookDT);
                    // Now trips show their booking time; scheduled trips show their due time.
                    if(trip.isNowTrip()) {
                        txt.setText(Common.formatDateTime(trip.getBookDT()));
                    }
                    else {
                        txt.setText(Common.formatDateTime(trip.getDueDT()));
                    }

                    btn = (Button)v.findViewById(R.id.btnRepeat);
                    btn.setOnClickListener(this);
                    btn.setTag(trip);

                    _layoutActiveRides.addView(v);
                }

                // The previous-rides section is built the same way, with its own index starting at
                // 0.
                _layoutPrevRides.removeAllViews();
                n = _prevTrips.size();
                for(i = 0; i < n; i += 1) {
                    trip = _prevTrips.get(i);
                    trip.ListIndex = i;

                    v = li.inflate(R.layout.li_trip, _layoutPrevRides, false);
                    v.setTag(trip);
                    v.setOnTouchListener(this);

                    setViewBgColor(v, i);

                    txt = (TextView)v.findViewById(R.id.txtTripListAddr);
                    txt.setText(trip.getAddresses());

                    txt = (TextView)v.findViewById(R.id.txtTripListBookDT);
                    if(trip.isNowTrip()) {
                        txt.setText(Common.formatDateTime(trip.getBookDT()));
                    }
                    else {
                        txt.setText(Common.formatDateTime(trip.getDueDT()));
                    }

                    btn = (Button)v.findViewById(R.id.btnRepeat);
                    btn.setOnClickListener(this);
                    btn.setTag(trip);

                    _layoutPrevRides.addView(v);
                }
            }
        }
        catch(Exception ex) {
            Common.logError(ex, "TripListActivity.populateTripLayouts");
        }
    }


    /**
     * Requires _repeatTrip to be set. It passes that trip's number and _dtFuture, which is null
     * for an immediate ride, to BookTripActivity.
     */
    private void doRepeat() {
        Intent intent = new Intent(this, BookTripActivity.class);
        intent.putExtra("com.norrador.taxiapp.tripnbr", _repeatTrip.getTripNbr());
        intent.putExtra("com.norrador.taxiapp.date", _dtFuture);
        startActivity(intent);
    }

    private void setViewBgColor(View v, int index) {
        // Even positions such as 0, 2 and 4 get COLOR_EVEN; odd positions get COLOR_ODD.
        if(index % 2 == 0) {
            v.setBackgroundColor(COLOR_EVEN);
        }
        else {
            v.setBackgroundColor(COLOR_ODD);
        }
    }

    /**
     * Opens the map in trip display mode. Both the MapData and the trip number travel as extras,
     * and failures are only logged.
     */
    private void showMap(DBTripData trip) {
        try {
            Intent intent = new Intent(TripListActivity.this, MapActivity.class);
            MapData data = new MapData();
            data.setDisplayType(MapData.DisplayType.TRIP);
            intent.putExtra("com.norrador.taxiapp.mapdata", data);
            intent.putExtra("com.norrador.taxiapp.tripnbr", trip.getTripNbr());
            startActivity(intent);
        }
        catch(Exception ex) {
            Common.logError(ex, "TripListActivity.showMap");
        }
    }

    private void showTripDetail(DBTripData trip) {
        try {
            Intent intent = new Intent(TripListActivity.this, TripDetailsActivity.class);
            intent.putExtra("com.norrador.taxiapp.tripnbr", trip.getTripNbr());
            startActivity(intent);
        }
        catch(Exception ex) {
            Common.logError(ex, "TripListActivity.showTripDetail");
        }
    }

    /**
     * Fills both lists from the database. On an exception it is only logged and the lists keep
     * whatever they held.
     */
    private void updateTripList() {
        try {
            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open();
            db.populateTripLists(_activeTrips, _prevTrips);
            db.close();
        }
        catch (Exception ex) {
            Common.logError(ex, "TripListActivity.updateTripList");
        }
    }

    /**
     * Makes one status request for one trip off the main thread, then applies the result on the
     * main thread.
     */
    private class WebServiceTask extends AsyncTask<Void, Void, WebResponse> {

        /**
         * The only task code. Any other value makes doInBackground return null, and onPostExecute
         * then does nothing.
         */
        private static final int WS_TASK_STATUS = 1;

        private final DBTripData _trip;
        private final int _task;

        public WebServiceTask(DBTripData trip, int task) {
            _trip = trip;
            _task = task;
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            WSHelper ws;
            WebResponse resp = null;

            try {
                ws = WSHelper.getInstance();
                if(_task == WS_TASK_STATUS) {
                    // Each trip is queried on the server address stored with that trip.
                    resp = ws.getTripStatus(_trip.getTripNbr(), _trip.getServerIP());
                }
            }
            catch(Exception ex) {
                Common.logError(ex, "TripListActivity.WebServiceTask.doInBackground");
            }

            return resp;
        }

        @Override
        protected void onPostExecute(WebResponse wr) {
            TripStatusData status;
            DBAdapter db;

            try {
                // Only an HTTP 200 response changes anything. A null response, caused by an
                // exception, or any other status is ignored, and a later poll tries again.
                if(wr != null && wr.getRespStatus() == 200) {
                    if(_task == WS_TASK_STATUS) {
                        status = TripStatusData.parseData(wr.getRespData());
                        _trip.updateStatus(status);

                        db = DBAdapter.getInstance(getApplicationContext());
                        db.open();
                        // When the updated trip is canceled and the status carries a new trip
                        // number greater than 0, db.copyToNewTrip is called with that number
                        // instead of updateTripInfo.
                        if(_trip.isCanceled() && status.getNewTripNbr() > 0) {
                            db.copyToNewTrip(_trip, status.getNewTripNbr());
                        }
                        else {
                            db.updateTripInfo(_trip);
                        }
                        // Both lists are reloaded and the rows rebuilt, so status changes,
                        // including rides moving from active to previous, show at once.
                        db.populateTripLists(_activeTrips, _prevTrips);
                        db.close();
                        populateTripLayouts();
                    }
                }
            }
            catch(Exception ex) {
                Common.logError(ex, "TripListActivity.WebServiceTask.onPostExecute");
            }
        }
    }

    /**
     * Stops rescheduling once there are no active rides. Otherwise it starts a request for the
     * first trip whose isStatusUpdateReady(false) is true and no others. For example, with three
     * active rides and only the second ready, one task starts for the second.
     */
    private Runnable _updateStatusTask = new Runnable() {
        @Override
        public void run() {
            try {
                if(_activeTrips == null || _activeTrips.size() <= 0) {
                    return;
                }

                for(DBTripData trip: _activeTrips) {
                    if(trip.isStatusUpdateReady(false)) {
                        new WebServiceTask(trip, WebServiceTask.WS_TASK_STATUS).execute((Void)null);
                        break;
                    }
                }
                // The runnable reschedules itself even when no trip was ready this round.
                _handler.postDelayed(_updateStatusTask, 5000);
            }
            catch (Exception ex) {
                Common.logError(ex, "Main.updateStatusTask.run");
            }
        }
    };

}
