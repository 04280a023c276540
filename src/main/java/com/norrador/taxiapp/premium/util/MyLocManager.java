/*
 * Wraps the fused location provider in a process-wide singleton that passes high-accuracy fixes to
 * registered listeners. startUpdates builds and connects a GoogleApiClient; onConnected then
 * requests updates and signals the most recently added listener. onLocationChanged stores each fix
 * as the last location, keeps it as the accurate location when its accuracy is good enough, and
 * hands it to every listener. In auto-stop mode updates end at the first accurate fix, or at the
 * first fix after two minutes, and stopUpdates clears the client so a later startUpdates can start
 * over.
 */
package com.norrador.taxiapp.premium.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.norrador.taxiapp.premtest.Common;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Locale;

public class MyLocManager
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Milliseconds: the provider is asked for a fix every 2 s and accepts them as often as every 1
     * s.
     */
    private static final int UPDATE_INTERVAL = 2000;    //2 secs
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Fixes whose accuracy radius in meters is below this count as accurate, so 70.9 qualifies and
     * 71.0 does not.
     */
    public static final int MINIMUM_ACCURACY = 71;

    private static MyLocManager _instance = null;

    private LocationRequest _locRequest = new LocationRequest();
    private GoogleApiClient _client;
    /**
     * Kept in the order they were added; the last one added is the one asked for
     * onServiceConnected and for an activity when the connection fails.
     */
    private ArrayList<LocListener> _listeners;

    private boolean _bAutoStopOnAccurateLoc;
    private Location _accurateLoc;
    private long _dtAccurateLoc;
    private Location _lastLoc;
    /**
     * Set when updates are requested in onConnected, not when startUpdates is called; it stays 0
     * before the first connection.
     */
    private long _dtStart;

    private MyLocManager(){
        _locRequest.setInterval(UPDATE_INTERVAL);
        _locRequest.setFastestInterval(1000);
        _locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        _client = null;
        _accurateLoc = null;
        _lastLoc = null;
        _listeners = new ArrayList<>(3);
    }

    public static MyLocManager getInstance(){
        if (_instance == null)
            _instance = new MyLocManager();

        return _instance;
    }

    /**
     * Only fine location is checked, so a grant of coarse location alone returns false.
     */
    public static boolean hasLocationServicePermission(FragmentActivity context){
       return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isServiceEnabled(Context context){
        boolean bEnabled = false;
        // From API 19 only the high-accuracy and sensors-only modes count, so battery-saving mode
        // reports disabled; a missing setting also leaves false.
        if (Build.VERSION.SDK_INT >= 19){
            try {
                int locMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                bEnabled = ((locMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) ||
                            (locMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY));
            }
            catch(Settings.SettingNotFoundException ex){}
        }
        else{
            try {
                LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                bEnabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch (Exception ex){}
        }

        return bEnabled;
    }

    public void addLocListener(LocListener listener){
        // Duplicates are detected with equals, so adding the same listener twice leaves one entry.
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    public Location getAccurateLocation(){
        return _accurateLoc;
    }

    public Location getLastLocation(){
        return _lastLoc;
    }

    public long getTimeSinceStart(){
        // Before any connection _dtStart is 0, so this returns the current epoch time in
        // milliseconds.
        return System.currentTimeMillis() - _dtStart;
    }

    public boolean isRunning(){
        return (_client != null);
    }

    public boolean hasRecentLocFix(){
        // 1000 * 60 * 3 = 180000 ms, so a fix 2 min 59 s old is recent and one 3 min old is not.
        if ((_accurateLoc != null) && ((System.currentTimeMillis() - _dtAccurateLoc) < (1000 * 60 * 3))){
            return true;
        }
        return false;
    }

    public void removeLocListener(LocListener listener){
        _listeners.remove(listener);
    }

    public void startUpdates(Context context, boolean bAutoStopOnAccurateLoc){
        try{
            // While a client exists this does nothing, so the auto-stop flag from the earlier call
            // still applies.
            if (_client == null){
                _bAutoStopOnAccurateLoc = bAutoStopOnAccurateLoc;
                _client = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                _client.connect();
            }
        }
        catch (Exception ex){
            Common.logError(ex, "MyLocManager.startUpdates");
        }
    }

    public void stopUpdates(){
        if (_client != null){
            // Removal goes through the client, so it comes before disconnect. A client still
            // connecting has requested nothing yet, and removing through it would throw.
            if (_client.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(_client, this);
            _client.disconnect();
            _client = null;
        }
    }

    //region Google API callbacks

    @Override
    public void onConnected(Bundle bundle) {
        Common.logMessage("MyLocManager.onConnected...");
        try {
            // Needs granted location permission; without it the SecurityException below stops the
            // client instead.
            LocationServices.FusedLocationApi.requestLocationUpdates(_client, _locRequest, this);
            _dtStart = System.currentTimeMillis();

            // Only the newest listener is told, for example the screen that registered last.
            if (_listeners.size() > 0)
                _listeners.get(_listeners.size()-1).onServiceConnected();
        }
        catch (SecurityException ex){
            stopUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Common.logMessage("MyLocManager.onConnectionSuspended...");
        _client.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Common.logMessage("MyLocManager.onConnectionFailed...");

        Activity activity = null;
        if (_listeners.size() > 0)
            activity = _listeners.get(_listeners.size()-1).getActivity();

        if (result.hasResolution()){
            try{
                if (activity != null) {
                    // Request code 1001 matches the one ErrorDlg uses, and nulling the client lets
                    // a later startUpdates build a fresh one after the user resolves the problem.
                    result.startResolutionForResult(activity, 1001);
                    _client = null;
                }
            }
            catch (IntentSender.SendIntentException ex){
                if (_client != null)
                    _client.connect();
            }
        }
        else{
            if (activity != null){
                ErrorDlg dlg = new ErrorDlg();
                Bundle args = new Bundle();
                // The error code travels in the fragment arguments so ErrorDlg can rebuild the
                // dialog when the fragment is recreated.
                args.putInt(DIALOG_ERROR, result.getErrorCode());
                dlg.setArguments(args);
                dlg.show(activity.getFragmentManager(), "error_dlg");
            }

            // With no resolution the client is dropped, so isRunning reports false and
            // startUpdates can try again.
            _client = null;
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        float accur = loc.getAccuracy();
        String msg = String.format(Locale.US, "onLocChanged: lat=%.6f, lon=%.6f, accur=%.1f, speed=%.1f", loc.getLatitude(), loc.getLongitude(), accur, (loc.getSpeed() * Common.MPS_TO_MPH));
        Common.logMessage(msg);

        _lastLoc = loc;

        //keep track of the latest accurate GPS fix
        if (accur < MINIMUM_ACCURACY){
            _accurateLoc = loc;
            _dtAccurateLoc = System.currentTimeMillis();

            // Auto-stop ends updates at the first accurate fix, yet the listeners below still
            // receive that fix.
            if (_bAutoStopOnAccurateLoc)
                stopUpdates();
        }

        try{
            // An exception from one listener is logged and skips the listeners after it in the
            // list.
            for(LocListener listener: _listeners)
                listener.onLocUpdated(_lastLoc);
        }
        catch (Exception ex){
            Common.logError(ex, "MyLocManager.onLocationChanged");
        }

        // stop the updates if it's been 2 mins and just keep the last accurate location
        if (_bAutoStopOnAccurateLoc && ((System.currentTimeMillis() - _dtStart) > (1000 * 60 * 2))) {
            // 1000 * 60 * 2 = 120000 ms after the request began; if an accurate fix already
            // stopped updates in this same pass, this call does nothing because the client is
            // already null.
            stopUpdates();
        }
    }

    //endregion

    //region Helper Dialog

    public static class ErrorDlg extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the code stored by onConnectionFailed and lets Play services build the
            // matching error dialog with request code 1001.
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), 1001);
        }
    }

    //endregion
}
