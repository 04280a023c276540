/*
 * Pushed ride messages are sent through MyMessagingService under Robolectric, and each test checks
 * which notification is posted, if any, and which screen tapping it opens. The Firebase token is
 * also checked: it must be stored in preferences and reported to the server. The `push` helper
 * clears all notifications, builds a MESSAGING_EVENT intent with the message, ride number and
 * optional amount, starts the service, and reads back notification id 1. Because of that clearing,
 * a null result means this message posted nothing. `open` fires the notification's content intent
 * and returns the next started activity, consuming it.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norrador.taxiapp.premium.activity.TripDetailsActivity;
import com.norrador.taxiapp.premium.activity.TripListActivity;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.firebase.MyInstanceIDService;
import com.norrador.taxiapp.premium.firebase.MyMessagingService;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 25: pushed ride messages and the push token. */
public class PushTest extends JobTestBase
{
    @Test
    public void aPaidRideMessageOpensRideDetailsAndAnotherMyRides() throws Exception
    {
        // A message carrying an amount leads to ride details. The amount string "18.50" arrives as
        // the double extra 18.5, the ride number string "4711" arrives as the int 4711, and
        // forceupdate is set.
        Notification n = push("Your ride is paid: $18.50", "4711", "18.50");
        assertEquals("Ride Update", shadowOf(n).getContentTitle().toString());
        assertEquals("Your ride is paid: $18.50", shadowOf(n).getContentText().toString());
        Intent details = open(n);
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(4711, details.getIntExtra("com.norrador.taxiapp.tripnbr", 0));
        assertEquals(18.50, details.getDoubleExtra("com.norrador.taxiapp.paid", 0), 0.001);
        assertTrue(details.getBooleanExtra("com.norrador.taxiapp.forceupdate", false));

        // Clearing the flag first lets the last assertion prove that tapping a message without an
        // amount sets it back to true.
        Common.SHOW_ACTIVE_TRIP = false;
        // With no amount the tap opens My Rides instead, still carrying the ride number parsed
        // from "4712".
        n = push("Car 101 is on the way.", "4712", null);
        Intent list = open(n);
        assertEquals(TripListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(4712, list.getIntExtra("com.norrador.taxiapp.tripnbr", 0));
        assertTrue(Common.SHOW_ACTIVE_TRIP);
    }

    @Test
    public void silentAndAlreadyTippedThanksPostNothing() throws Exception
    {
        // Ride 4713 is saved with tip data so it counts as already tipped; the DB is opened only
        // around the insert.
        DBTripData trip = new DBTripData();
        trip.setTripNbr(4713);
        trip.setTipDataJSON("{\"tipPercent\":\"15\"}");
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.addTrip(trip);
        db.close();

        // Three pushes post nothing: the literal "silent" message, the thanks for the tipped ride
        // 4713 (even with an amount), and an empty message.
        assertNull(push("silent", "4713", null));
        assertNull(push("Thank you for using our service.", "4713", "12.00"));
        assertNull(push("", "4713", null));
        // the same thanks for a ride not yet tipped is shown
        assertTrue(push("Thank you for using our service.", "4714", null) != null);
    }

    @Test
    public void theTokenIsKeptAndSentWithTheCustomerAndTheBooking() throws Exception
    {
        // startCommand runs the token path once. The token read back must equal the one kept under
        // pref_token in settings_firebase, with "" as the fallback if nothing was stored.
        Robolectric.buildService(MyInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(token, app.getSharedPreferences("settings_firebase", Context.MODE_PRIVATE).getString("pref_token", ""));

        // sign-up without a card sends the customer record (AskAddCardActivity's Skip)
        HomeJobsTest.signedUp();
        // Every profile held by `_server` is scanned, so any one whose PushToken is the token
        // prefixed with "FIREBASE:" passes.
        WSHelper.getInstance().sendRegistrationInfo(app);
        boolean sent = false;
        for (java.util.Map<String, Object> p : _server.profiles().values())
            sent |= ("FIREBASE:" + token).equals(p.get("PushToken"));
        assertTrue(sent);

        // A booking made at the server must carry the same prefixed token as the customer record.
        int tripNbr = HomeJobsTest.bookAtServer();
        assertEquals("FIREBASE:" + token, _server.trip(tripNbr).get("PushToken"));
    }

    /** Delivers a push through the Firebase stand-in; returns the notification posted, or null. */
    private static Notification push(String msg, String tripNbr, String amount)
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes getNotification(1) below reflect only this push; when nothing is
        // posted it returns null.
        nm.cancelAll();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The message text goes in msg, the ride number in param1 and the optional amount in
        // param3. The assertions above show how param1 and param3 come back out as extras on the
        // started screen.
        intent.putExtra("from", "1234567890");
        intent.putExtra("msg", msg);
        intent.putExtra("param1", tripNbr);
        if (amount != null)
            intent.putExtra("param3", amount);
        // Creating the service and starting it with the intent runs the delivery before the
        // notification manager is read.
        Robolectric.buildService(MyMessagingService.class, intent).create().startCommand(0, 1);
        return shadowOf(nm).getNotification(1);
    }

    /** Taps the notification: the activity its intent starts. */
    private static Intent open(Notification n) throws Exception
    {
        // Sending the PendingIntent makes Robolectric record the activity it starts.
        // getNextStartedActivity pops that record, so each call to `open` consumes one started
        // intent.
        n.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started;
    }
}
