package com.norrador.taxiapp.premium;

import static com.norrador.taxiapp.premium.HomeJobsTest.bookAtServer;
import static com.norrador.taxiapp.premium.HomeJobsTest.signedUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.util.CheckVersionHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 24: the version check when Main resumes (it is due: first resume of the process). */
public class VersionCheckTest extends JobTestBase
{
    @Test
    public void aHigherMinimumShowsOutOfDateAndHoldsThePollingUntilOK() throws Exception
    {
        _server.setMinVersion(300);
        bookAtServer();
        // The GetTripStatus count before Main starts; the later asserts compare against it, so
        // only polls made after launch are measured.
        int polls = count("GetTripStatus");
        signedUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App Out of Date", shadowOf(dlg).getTitle().toString());
        assertEquals("Version 300 or later is required. Please update the app.", shadowOf(dlg).getMessage().toString());
        // the active ride is not polled, and the map not opened, while the dialog is up
        idleFor(3000);
        assertEquals(polls, count("GetTripStatus"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Closing the dialog with the negative button lets the held polling go on: exactly one
        // more GetTripStatus call must follow.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(1600);
        waitFor(() -> count("GetTripStatus") == polls + 1);
    }

    @Test
    public void updateAppOpensTheStoreListing() throws Exception
    {
        _server.setMinVersion(291);
        signedUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button must start a view intent for the store listing, without going
        // through the dialog's negative path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norrador.taxiapp.bnl", store.getDataString());
    }

    @Test
    public void atOrBelowTheMinimumTheHomeScreenGoesOnAndChecksOnceADay() throws Exception
    {
        _server.setMinVersion(290);
        signedUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A dialog that never appears can't be waited for, so the test waits for the check to
        // finish and then drains the looper before asserting there is none.
        waitFor(() -> !CheckVersionHelper.getInstance().IsCheckingVersion);
        idleFor(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the time of the check is kept, and the next resume within a day does not check again
        waitFor(() -> user().getLastVersionCheckMillis() > 0);
        int checks = count("CheckVersionGetMsg");
        controller.pause().resume();
        idleFor(0);
        assertEquals(checks, count("CheckVersionGetMsg"));
    }

    private static void idleFor(long ms) throws Exception
    {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

}
