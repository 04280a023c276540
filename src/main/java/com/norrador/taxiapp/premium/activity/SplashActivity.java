/*
 * Shows a splash screen, then routes by signup state and build type. ASC and BNL builds play the
 * GIF twice and RideUnited plays it once, moving on when GifImageView reports that the animation
 * finished. Other builds set no layout here and post showNextScreen on a Handler after
 * SPLASH_TIME_OUT. showNextScreen sends completed users to the main screen, or per build to
 * profile export or a backup request. Unfinished users go to sign-up or the card question for a
 * result, or to RedirectActivity on BNL, and onActivityResult continues from there.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.gifanimation.GifImageView;
import com.norrador.taxiapp.premium.util.MyLocManager;
import com.norrador.taxiapp.premtest.Common;

public class SplashActivity extends NewBaseActivity
                            implements GifImageView.OnAnimationFinished {
    /**
     * Delay in milliseconds before showNextScreen runs, for builds without the animation.
     */
    private static final int SPLASH_TIME_OUT = 3000;

    /**
     * Request codes that tell the sign-up flow result apart from the backup result in
     * onActivityResult.
     */
    private final static int REQUEST_SIGNUP = 1;
    private final static int REQUEST_BACKUP = 2;

    private GifImageView _gifImgView;
    /**
     * Created only on builds without the animation; onDestroy removes its pending callback.
     */
    private Handler _handler;

    //*********************
    // Overridden methods
    //*********************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Location updates start only if the permission is already held; this screen never asks
        // for it.
        if (MyLocManager.hasLocationServicePermission(this)) {
            MyLocManager.getInstance().startUpdates(getApplicationContext(), true);
        }

        try {
            if (Common.isASCBuild() || Common.isBNLBuild()) {
                setContentView(R.layout.activity_splash);
                _gifImgView = (GifImageView) findViewById(R.id.gifImageView);
                _gifImgView.setLoopCount(2);
                _gifImgView.setOnAnimationFinished(this);
                _gifImgView.setGifByName("loading_screen_animation.gif");
            } else if (Common.isRideUnitedBuild()) {
                setContentView(R.layout.activity_splash);
                _gifImgView = (GifImageView) findViewById(R.id.gifImageView);
                _gifImgView.setLoopCount(1);
                _gifImgView.setOnAnimationFinished(this);
                _gifImgView.setGifByName("loading_screen_animation.gif");
            } else {
                _gifImgView = null;
                _handler = new Handler();
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextScreen();
                    }
                }, SPLASH_TIME_OUT);
            }
        } catch (Exception e) {
            Common.logError(e, "SplashActivity.onCreate");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGNUP) {
            // Any result other than OK, including Back from SignUpActivity, closes the splash and
            // so leaves the app's flow.
            if (resultCode == RESULT_OK) {
                startMainActivity();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_BACKUP) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, ProfileImportActivity.class);
                // Hands the returned backup text to ProfileImportActivity, which replaces the main
                // screen in this path.
                String backupData = data.getStringExtra("com.norrador.taxiapp.backup.data");

                intent.putExtra("com.norrador.taxiapp.backup.data", backupData);
                startActivity(intent);
                finish();
            } else {
                // When no backup comes back, the user continues to the main screen.
                startMainActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (_gifImgView != null) {
                _gifImgView.stopAnimation();
            }
            // a splash left with Back opens no screen after it
            if (_handler != null) {
                _handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            Common.logError(e, "SplashActivity.onDestroy");
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Starts on every onStart; the field is null on builds that use the timed handler.
            if (_gifImgView != null) {
                _gifImgView.startAnimation();
            }
        } catch (Exception e) {
            Common.logError(e, "SplashActivity.onStart");
        }
    }

    @Override
    public void onAnimationFinished() {
        showNextScreen();
    }

    //*******************
    // Private methods
    //*******************
    private void showNextScreen() {
        boolean bShowRedirect = false;

        // Checked in order: signup complete first, then profile entered with the device phone
        // verified, then everything else.
        if (_user.isSignupComplete()) {
            if (Common.isBNLBuild()) {
                startActivity(new Intent(this, ProfileExportActivity.class));
                finish();
            } else if (Common.isASCBuild()) {
                try {
                    // With no handler for this implicit action, startActivityForResult throws. The
                    // exception is logged and Main opens, as when no backup is returned.
                    startActivityForResult(new Intent("com.norrador.taxiapp.get.backup"), REQUEST_BACKUP);
                } catch (Exception e) {
                    Common.logError(e, "SplashActivity.showNextScreen");
                    startMainActivity();
                }
            } else {
                startMainActivity();
            }
        } else if (_user.isProfileEntered() && _user.isDevicePhoneVerified()) {
            if (Common.isBNLBuild()) {
                bShowRedirect = true;
            } else {
                // Profile and phone are already done, so the flow resumes at the card question
                // instead of sign-up.
                startActivityForResult(new Intent(this, AskAddCardActivity.class), REQUEST_SIGNUP);
            }
        } else {
            if (Common.isBNLBuild()) {
                bShowRedirect = true;
            } else {
                startActivityForResult(new Intent(this, SignUpActivity.class), REQUEST_SIGNUP);
            }
        }

        if (bShowRedirect) {
            startActivity(new Intent(this, RedirectActivity.class));
            finish();
        }
    }

    /**
     * Finishing here keeps Back on the main screen from returning to the splash.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
