/*
 * Registers one set of activity lifecycle callbacks when the process starts, so each activity's
 * start, pause and resume passes through it. Starting the main, sign-up or add-card activity runs
 * the GcmHelper Play Services check until one check passes, after which the check is skipped for
 * the rest of the process. A failed check is logged and retried at the next such start. Every
 * pause and resume is forwarded to the CheckVersionHelper singleton.
 */
package com.norrador.taxiapp.premium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.norrador.taxiapp.premium.activity.AskAddCardActivity;
import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.SignUpActivity;
import com.norrador.taxiapp.premium.gcm.GcmHelper;
import com.norrador.taxiapp.premium.util.CheckVersionHelper;
import com.norrador.taxiapp.premtest.Common;

public class GlobalApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    }

    /**
     * Static nested, so it holds no reference to an enclosing instance; the single instance lives
     * for the whole process, so its flag is shared by all activities.
     */
    private static final class LifecycleCallbacks implements ActivityLifecycleCallbacks
    {
        /**
         * Starts true and is cleared only after a passing check; nothing sets it back to true.
         */
        private boolean _bCheckPlayServices = true;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            if (_bCheckPlayServices &&
                    (activity instanceof MainActivity || activity instanceof SignUpActivity ||
                            activity instanceof AskAddCardActivity))
            {
                if (GcmHelper.checkPlayServices(activity))
                {
                    _bCheckPlayServices = false;
                }
                else
                {
                    Common.logMessage("No valid Google Play Services APK found.");
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            CheckVersionHelper.getInstance().onActivityPaused(activity);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            CheckVersionHelper.getInstance().onActivityResumed(activity);
        }
    }
}
