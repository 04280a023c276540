package com.norrador.taxiapp.premium.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.norrador.taxiapp.premium.activity.SplashActivity;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premtest.BuildConfig;
import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

/**
 * Process-wide singleton. It checks the server's minimum app version on a background thread, at
 * most once per 24 hours, and prompts the user to update when this build is older.
 */
public class CheckVersionHelper implements Runnable, DialogInterface.OnClickListener {

    public interface CheckVersionListener{
        void checkVersionDone();
    }

    private static final String JSON_MIN_VERSION    = "MinVersion";
    private static final String JSON_UPGRADE_MSG    = "UpgradeMsg";
    private static final String JSON_MSG_TO_USER    = "MsgToUserURL";

    private static CheckVersionHelper _instance = null;
    public boolean IsCheckingVersion = false;

    private int _minVersion = -1;
    protected String _upgradeMsg = "";
    protected String _msgToUserURL = "";
    private boolean _bShowMsg;

    private Activity _currentActivity = null;
    private Context _appContext = null;
    private DBUserData _user = null;
    private boolean _bTimedOut = false;

    private CheckVersionHelper(){}

    public static CheckVersionHelper getInstance(){
        if (_instance == null){
            _instance = new CheckVersionHelper();
        }

        return _instance;
    }

    /**
     * With no current activity, a check that finishes now defers its dialog through _bShowMsg
     * until the next resumed activity.
     */
    public void onActivityPaused(Activity activity){
        _currentActivity = null;
    }

    public void onActivityResumed(Activity activity){
        _currentActivity = activity;
        _appContext = activity.getApplicationContext();
        if (_bShowMsg){
            _bShowMsg = false;
            showUpdateMsg(_upgradeMsg);
        }
        else if (!IsCheckingVersion){
            boolean bDoCheck = false;

            // -1 exists only before the first check, because resetVariables sets 0. So the first
            // resume after process start always checks, whatever the stored timestamp.
            if (_minVersion == -1){
                bDoCheck = true;
            }
            else {
                loadUser();
                if (_user == null)
                    return;

                long dtNow = System.currentTimeMillis();
                // 86400000 ms = 24 h since the last recorded check.
                if ((dtNow - _user.getLastVersionCheckMillis()) > 86400000L)
                    bDoCheck = true;
            }

            if (bDoCheck) {
                IsCheckingVersion = true;  // before the start, so the resuming screen already sees it
                new Thread(this).start();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // "Update App" opens the Play Store app, or the web listing if no market handler exists.
        // The listener is not notified, so the caller does not proceed.
        if ((which == DialogInterface.BUTTON_POSITIVE) &&
            (_currentActivity != null)){
            IsCheckingVersion = false;
            final String appPackageName = _currentActivity.getPackageName(); // getPackageName() from Context or Activity object
            try {
                _currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            }
            catch (ActivityNotFoundException anfe) {
                _currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
        else {
            // "OK", or any tap with no current activity, ends the check and notifies the listener.
            doneCheckingVersion();
        }
    }

    @Override
    public void run() {
        try {
            resetVariables();

            WSHelper helper = WSHelper.getInstance();
            WebResponse resp = helper.checkAppVersion();

            if ((resp != null) && (resp.getRespStatus() == 200)){
                parseResp(resp.getRespData());

                //show the message if the current app version is too old
                int currVersion = BuildConfig.VERSION_CODE;
                if (currVersion < _minVersion) {
                    // On SplashActivity, or with no activity, the dialog waits for the next
                    // onActivityResumed via _bShowMsg. So does a screen that pauses before the
                    // dialog's turn on the UI thread.
                    Activity activity = _currentActivity;
                    if ((activity != null) && !(activity instanceof SplashActivity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (_currentActivity != null)
                                    showUpdateMsg(_upgradeMsg);
                                else
                                    _bShowMsg = true;
                            }
                        });
                    }
                    else{
                        _bShowMsg = true;
                        Common.logMessage("CheckVersionHelper: waiting to show message...");
                    }
                }
                else {
                    doneCheckingVersion();
                }
            }
            else {
                // A timeout gets exactly one retry. _bTimedOut stops further recursion, and the
                // inner run clears it on exit.
                if (!_bTimedOut && (resp != null) && resp.isTimedOut()) {
                    _bTimedOut = true;
                    run();  //run it again if the connection timed out
                    return; //updateUserVersionCheckDT() will be called in the next call
                }

                //not a valid response
                doneCheckingVersion();
            }

            // Recorded whether the prompt was shown or the response was invalid, so the next check
            // waits 24 hours. Written on the UI thread, where the screens open and close the same DB,
            // also when no screen is resumed now.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateUserVersionCheckDT(); //use to not check again for 24 hrs
                }
            });
        }
        catch (Exception ex){
            Common.logError(ex, "CheckVersionHelper.run");
        }

        // Cleared so the next run gets its own single retry.
        _bTimedOut = false; //set this back to false
    }

    /**
     * Not cancelable, so the user must choose a button. Both buttons route to onClick.
     */
    public void showUpdateMsg(String msg){
        try {
            if ((msg == null) || (msg.length() == 0))
                msg = "The current version of this app is no longer supported.  Please go to the Play Store and download the latest version.  You will not be able to book a ride until app is updated.";

            // Needs the UI thread and a non-null _currentActivity. A failure here is only logged.
            AlertDialog.Builder dlg = new AlertDialog.Builder(_currentActivity);
            dlg.setTitle("App Out of Date");
            dlg.setMessage(msg);
            dlg.setCancelable(false);
            dlg.setPositiveButton("Update App", this);
            dlg.setNegativeButton("OK", this);
            dlg.show();
        }
        catch (Exception ex){
            Common.logError(ex, "CheckVersionHelper.showUpdateMsg");
        }
    }

    private void doneCheckingVersion(){
        IsCheckingVersion = false;
        try {
            // If the activity is null or does not implement CheckVersionListener, the exception is
            // swallowed and no one is notified. The listener runs on the UI thread, as it shows dialogs.
            final CheckVersionListener listener = (CheckVersionListener)_currentActivity;
            _currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.checkVersionDone();
                }
            });
        }
        catch(Exception ex){}
    }

    private void loadUser(){
        try {
            // Cleared first so a failed read leaves _user null, and onActivityResumed then skips
            // the check.
            _user = null;
            DBAdapter db = DBAdapter.getInstance(_currentActivity.getApplicationContext());
            db.open();
            _user = db.getUserInfo();
            db.close();
        }
        catch (Exception ex){
            Common.logError(ex, "CheckVersionHelper.loadUser");
        }
    }

    private void parseResp(String data){
        try {
            JSONObject obj = new JSONObject(data);
            // Missing keys give 0 and empty strings, so an absent MinVersion never triggers the
            // prompt.
            _minVersion = obj.optInt(JSON_MIN_VERSION);
            _upgradeMsg = obj.optString(JSON_UPGRADE_MSG);
            _msgToUserURL = obj.optString(JSON_MSG_TO_USER);
        }
        catch (Exception ex){
            Common.logError(ex, "CheckVersionHelper.parseResp");
        }
    }

    private void resetVariables(){
        // 0 rather than -1, so a finished or failed check is not treated as never run.
        _minVersion = 0;
        _upgradeMsg = "";
        _msgToUserURL = "";

        _bShowMsg = false;
    }

    private void updateUserVersionCheckDT(){
        DBAdapter db = null;

        try {
            db = DBAdapter.getInstance(_appContext);
            db.open();

            //if user is not loaded yet, load it from the db
            if (_user == null) {
                _user = db.getUserInfo();
            }

            _user.setLastVersionCheck(System.currentTimeMillis());
            db.updateUserInfo(_user);
        }
        catch(Exception ex){
            Common.logError(ex, "CheckVersionHelper.updateUserVersionCheckDT");
        }
        finally {
            if (db != null)
                db.close();
        }
    }
}
