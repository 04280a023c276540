/*
 * Drives BookTripActivity through its rows, dialogs and Request Ride button against ServerStandIn,
 * then checks the fields the server recorded for the booked trip and what the local DB keeps. The
 * helpers build the state each test needs in db() (a signed-up user, a card, an account or old
 * trips), start the screen as the map does, and hand it the map's result. booked() waits for the
 * success message and the close, returning the trip number that assertSent looks up in _server.
 * Dialogs are found by their fragment tags, so the steps must follow the order the screen opens
 * them.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.BookTripActivity;
import com.norrador.taxiapp.premium.activity.TripDetailsActivity;
import com.norrador.taxiapp.premium.activity.TripListActivity;
import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.HttpsResponse;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.standin.ServerStandIn;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: book a ride on BookTripActivity, repeat a ride through DlgRepeatTrip. */
public class BookTripTest extends JobTestBase
{
    /**
     * One phone for the user, the old trips and the account, so all of them belong to the same
     * rider.
     */
    private static final String PHONE = "5553217654";

    @Test
    public void bookARideWithACardFromTheMap() throws Exception
    {
        String token = signUp(true);
        ActivityController<BookTripActivity> c = startFromMap(address("12", "Harbor St", "Cedar Harbor", "43990", 40.1021, -81.8985), "Y");
        BookTripActivity a = c.get();
        // A name of blanks is refused like an empty one, with the msg_need_name toast.
        enter(a, R.id.liBookTripName, "dlg_enter_name", "  ");
        a.findViewById(R.id.btnRequestRide).performClick();
        assertEquals(a.getString(R.string.msg_need_name), ShadowToast.getTextOfLatestToast());
        enter(a, R.id.liBookTripName, "dlg_enter_name", "Rosa Diaz");
        enter(a, R.id.liBookTripNotes, "dlg_enter_notes", "Blue door");
        a.onInputDialogDone(18, "ramp");  // as the wheelchair row's dialog gives it (ODO builds show the row)
        enter(a, R.id.liBookTripNbrPax, "dlg_nbr_pax", "3");
        tap(a.findViewById(R.id.liBookTripWhen));
        // The first dialog only chooses between now and later; its button opens dlg_date_time,
        // which pickDate then fills.
        dialogFragment(a, "dlg_datetime").getView().findViewById(R.id.btnDlgDateTime).performClick();
        String when = pickDate(a, 2);
        tap(a.findViewById(R.id.liBookTripDestination));
        returnFromMap(c, address("900", "Airport Rd", "Cedar Harbor", "43992", 40.0750, -81.8650));
        // Both texts appear only once pickup and destination are set and the server has priced the
        // ride.
        waitFor(() -> screenText(a).contains("3.22 miles") && screenText(a).contains("$9.45 - $11.55"));
        // card payment takes the last promo code the server lists for the fleet
        assertTrue(screenText(a).contains("10% off rides with Harbor Yellow Cab"));

        a.findViewById(R.id.btnRequestRide).performClick();
        waitFor(() -> succeeded(a));
        c.pause().saveInstanceState(new Bundle()).stop();  // the rider leaves the app before the success hides
        int tripNbr = booked(a);  // the fleet was not in the DB yet: its info came first, then the booking
        // Values are compared in their toString form, so numbers the server holds as doubles read
        // as 3.0 and 2.0.
        assertSent(tripNbr, "FirstName=Rosa", "LastName=Diaz", "PkupComment=Blue door  WC INFO - ramp", "NbrPass=3.0", "IsNow=false",
                "PkupDt=" + when, "DestStreet=900 Airport Rd", "PaymentToken=" + token, "CouponId=2.0",
                "TipPercent=15");  // no default tip was set: the server charges the fleet's, as the ride shows
        // The local copy keeps the card token and the coupon and tip as JSON.
        DBTripData trip = db().getTripInfo(tripNbr);
        assertEquals(token, trip.getPaymentToken());
        assertTrue(trip.getCouponDataJSON().contains("WELCOME10") && trip.getTipDataJSON().contains("\"15\""));
        Intent result = shadowOf(a).getResultIntent();
        // The screen hands the map back a MapData set to show the trip.
        assertEquals(MapData.DisplayType.TRIP, ((MapData) result.getParcelableExtra("com.norrador.taxiapp.mapdata")).getDisplayType());

        // a busy device: Book It is tapped while the promo codes are still being fetched, and the booking still completes
        AsyncTask.execute(() -> { try { Thread.sleep(1000); } catch (InterruptedException e) { } });
        // The sleeping task above holds AsyncTask's serial executor for a second, so tasks this
        // screen queues wait behind it and the tap below comes before they finish.
        BookTripActivity again = startFromMap(address("48", "Harbor St", "Cedar Harbor", "43990", 40.1035, -81.8960), "Y").get();
        again.findViewById(R.id.btnRequestRide).performClick();
        assertSent(booked(again), "PkupStreet=48 Harbor St");
    }

    @Test
    public void repeatARideFromRideDetailsAndFromMyRides() throws Exception
    {
        signUp(false);
        // Trip numbers are distinct so each old ride is its own DB row; the newer one sorts first.
        oldTrip(700001, "48 Harbor St", "43990", "Trip complete", 1);  // My Rides lists it first
        oldTrip(700002, "16 Orchard Ln", "43999", "Trip canceled", 2);
        // from Ride details, now: the area is no longer served, so the screen says so and closes
        Intent details = new Intent(RuntimeEnvironment.getApplication(), TripDetailsActivity.class);
        TripDetailsActivity d = Robolectric.buildActivity(TripDetailsActivity.class,
                details.putExtra("com.norrador.taxiapp.tripnbr", 700002)).setup().get();
        d.findViewById(R.id.btnRepeatRide).performClick();
        press(dialog(d, "dlg_repeat"), DialogInterface.BUTTON_POSITIVE);
        // The repeat started BookTripActivity with the old ride's data; it is built from that
        // recorded intent.
        BookTripActivity a = Robolectric.buildActivity(BookTripActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // The failure shows only after the service check's progress dialog has gone.
        waitFor(() -> dialogFragment(a, "dlg_check_service_failed") != null && dialogFragment(a, "dlg_progress") == null);
        press(dialog(a, "dlg_check_service_failed"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // from My Rides, later, the screen turning while it asks: after the service check the old ride is booked for the date picked
        ActivityController<TripListActivity> turned = Robolectric.buildActivity(TripListActivity.class).setup();
        turned.get().findViewById(R.id.btnRepeat).performClick();
        // recreate() rebuilds the list as a rotation does; the repeat dialog must come back on the
        // new instance, which is where it is looked up.
        TripListActivity list = turned.recreate().get();
        AlertDialog repeat = dialog(list, "dlg_repeat");
        ((ViewGroup) repeat.findViewById(R.id.rbRepeatNow).getParent()).getChildAt(1).performClick();  // Later
        press(repeat, DialogInterface.BUTTON_POSITIVE);
        String when = pickDate(list, 1);
        BookTripActivity b = Robolectric.buildActivity(BookTripActivity.class, next(list, BookTripActivity.class)).setup().get();
        // The old pickup street on screen and no progress dialog mean the service check is done.
        waitFor(() -> screenText(b).contains("48 Harbor St") && dialogFragment(b, "dlg_progress") == null);
        b.findViewById(R.id.btnRequestRide).performClick();
        assertSent(booked(b), "PkupStreet=48 Harbor St", "PkupZip=43990", "FleetId=Y", "Answer=true", "PkupDt=" + when);
    }

    @Test
    public void theServersQuestionFailureSilenceAndAccountQuestionsAreHandled() throws Exception
    {
        signUp(false);
        AccountInfo account = new AccountInfo();  // its site "" is what getSiteByIP gives the stand-in's server
        account.ChargeNbr = "5002";
        account.PhoneNbr = PHONE;
        // The account becomes the default payment, so booking charges it rather than a card.
        db().addAccount(account);
        DBUserData user = user();
        user.setDefaultPayment(account.getDefaultId());
        saveUser(user);
        ActivityController<BookTripActivity> c = startFromMap(address("250", "Lake Ave", "Cedar Harbor", "43991", 40.1102, -81.9120), "B");
        BookTripActivity a = c.get();
        enter(a, R.id.liBookTripNbrPax, "dlg_nbr_pax", "5");
        a.findViewById(R.id.btnRequestRide).performClick();
        // Paying by account needs a destination, so the tap stops at a dlg_ok message before
        // anything is sent.
        assertEquals(a.getString(R.string.dlg_msg_account_no_drop_addr), shadowOf(dialog(a, "dlg_ok")).getMessage().toString());
        tap(a.findViewById(R.id.liBookTripDestination));
        returnFromMap(c, address("1", "Civic Plz", "Cedar Harbor", "43990", 40.0995, -81.9012));

        a.findViewById(R.id.btnRequestRide).performClick();
        // The question comes from the server after the tap, hence the wait.
        waitFor(() -> dialogFragment(a, "dlg_trip_question") != null);
        assertTrue(shadowOf(dialog(a, "dlg_trip_question")).getMessage().toString().contains("minivan"));
        dialog(a, "dlg_trip_question").onBackPressed();  // it must be answered
        assertTrue(dialog(a, "dlg_trip_question").isShowing());
        // Declining the question makes the server refuse the ride with the passenger limit in the
        // message.
        press(dialog(a, "dlg_trip_question"), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> dialogFragment(a, "dlg_failure") != null && dialogFragment(a, "dlg_progress") == null);
        assertTrue(shadowOf(dialog(a, "dlg_failure")).getMessage().toString().contains("more than 4 passengers"));
        press(dialog(a, "dlg_failure"), DialogInterface.BUTTON_NEGATIVE);

        System.setProperty("http.proxyPort", "1");  // no server answers: the reservation fails without a time-out
        try {
            a.findViewById(R.id.btnRequestRide).performClick();
            waitFor(() -> a.getString(R.string.msg_ws_error).equals(ShadowToast.getTextOfLatestToast()));
        }
        finally {
            ServerStandIn.start();
        }
        // The failed call leaves no progress dialog up.
        assertNull(dialogFragment(a, "dlg_progress"));

        enter(a, R.id.liBookTripNbrPax, "dlg_nbr_pax", "4");
        a.findViewById(R.id.btnRequestRide).performClick();
        waitFor(() -> dialogFragment(a, "dlg_account_questions") != null);
        AlertDialog wizard = dialog(a, "dlg_account_questions");
        // The first Next is pressed with nothing typed; each answer after it goes into the same
        // input field and is confirmed with its own Next.
        wizard.findViewById(R.id.btnWizardNext).performClick();
        for (String answer : new String[] {"E-1234", "CC-77"}) {
            ((EditText) wizard.findViewById(R.id.txtWizardInput)).setText(answer);
            wizard.findViewById(R.id.btnWizardNext).performClick();
        }
        // ChargeNbr is the account's, and each typed answer arrives as its own ClientInfo field in
        // order.
        assertSent(booked(a), "FleetId=B", "NbrPass=4.0", "Answer=false", "ChargeNbr=5002", "ClientInfo1=E-1234",
                "ClientInfo2=CC-77", "DestStreet=1 Civic Plz");
    }

    // ---------------------------------------------------------------- helpers

    /** A signed-up rider, with a card the processing server knows or none; returns the card's token. */
    private static String signUp(boolean withCard) throws Exception
    {
        DBUserData user = user();
        user.setUserFirstName("Sam");
        user.setUserLastName("Ortiz");
        user.setUserPhone(PHONE);
        user.setProfileEntered(true);
        user.setDevicePhoneVerified(true);
        DBCCInfo card = new DBCCInfo();
        if (withCard) {
            RegistrationData reg = new RegistrationData();
            // nanoTime keeps each call's nonce different, so the server records a new payment
            // method each time.
            reg.setPaymentNonce("fake-nonce-visa-1111-" + System.nanoTime());
            // The call waits for the server's answer and gives both the payment id, kept as the
            // card token, and the customer id.
            HttpsResponse resp = WSHelper.getInstance().addPaymentMethod(reg);
            card.Token = resp.getPaymentId();
            db().addCard(card);
            user.setCustomerId(resp.getCustomerId());
            user.setDefaultPayment(card.Token);
        }
        saveUser(user);
        // Without a card, nothing is added to the DB and this is the Token a new DBCCInfo holds.
        return card.Token;
    }

    /** The booking the server received has these "field=value" pairs. */
    private static void assertSent(int tripNbr, String... fields)
    {
        for (String field : fields) {
            // For "PkupZip=43990" the key is "PkupZip" and the expected text is rebuilt as
            // "PkupZip=" plus the stored value; a missing field reads "PkupZip=null" and fails,
            // and a field without '=' throws.
            assertEquals(field, field.substring(0, field.indexOf('=') + 1) + _server.trip(tripNbr).get(field.substring(0, field.indexOf('='))));
        }
    }

    /** A ride that has ended; the service check finds its site and fleet again from the zip. */
    private static void oldTrip(int tripNbr, String street, String zip, String status, int daysAgo)
    {
        DBTripData trip = new DBTripData();
        trip.setTripNbr(tripNbr);
        trip.setName("Sam Ortiz");
        trip.setPhone(PHONE);
        trip.setPickupStreet(street);
        trip.setPickupZipCode(zip);
        trip.setStatus(status);
        // 86400000 ms is one day; the long literal keeps the product from overflowing int, so
        // daysAgo 2 books two days before now.
        trip.setBookDT(System.currentTimeMillis() - daysAgo * 86400000L);
        db().addTrip(trip);
    }

    /** As MapActivity's Confirm on Ride Now starts it: the address, the map data with site and fleet. */
    private static ActivityController<BookTripActivity> startFromMap(Address addr, String fleet)
    {
        MapData data = new MapData();
        data.setSite(ServerStandIn.SITE);
        data.setServerIP(ServerStandIn.SITE_SERVER);
        data.setFleetId(fleet);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTripActivity.class);
        intent.putExtra("com.norrador.taxiapp.addr", addr).putExtra("com.norrador.taxiapp.mapdata", data);
        // setup() runs create, start and resume, so the screen is live when this returns.
        return Robolectric.buildActivity(BookTripActivity.class, intent).setup();  // no date: Ride Now
    }

    /** The map BookTrip opened returns an address, as MapActivity's Confirm does. */
    private static void returnFromMap(ActivityController<BookTripActivity> c, Address addr)
    {
        // The row tap started the map for a result; its MapData is passed back unchanged with the
        // new address.
        ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("com.norrador.taxiapp.addr", addr).putExtra("com.norrador.taxiapp.mapdata",
                (MapData) started.intent.getParcelableExtra("com.norrador.taxiapp.mapdata"));
        // Stopping before the result and restarting after it follow the order Android uses when a
        // screen comes back from another one.
        c.pause().stop();
        shadowOf(c.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        c.restart().resume();
        // Runs what the result handling posted, such as the screen's refresh.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the open DlgDateTimePicker this many days on at 21:45 and presses Set; returns the time as sent. */
    private static String pickDate(Activity a, int days)
    {
        AlertDialog dlg = dialog(a, "dlg_date_time");
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dlg.findViewById(R.id.datePicker1)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dlg.findViewById(R.id.timePicker1)).setHour(21);
        ((TimePicker) dlg.findViewById(R.id.timePicker1)).setMinute(45);
        press(dlg, DialogInterface.BUTTON_POSITIVE);
        // %tD gives month/day/two-digit year, the form the booking's PkupDt carries, followed by
        // the time set above.
        return String.format(Locale.US, "%tD 21:45", when);
    }

    /** Waits until the ride is booked and the screen has closed with it; returns its number. */
    private static int booked(Activity a) throws Exception
    {
        waitFor(() -> succeeded(a));
        // Lets 2.1 simulated seconds pass so the close the screen posts after showing success has
        // run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A missing extra gives 0, which the DB lookup below then rejects.
        int tripNbr = shadowOf(a).getResultIntent().getIntExtra("com.norrador.taxiapp.tripnbr", 0);
        assertNotNull(db().getTripInfo(tripNbr));
        return tripNbr;
    }

    private static boolean succeeded(Activity a)
    {
        // Success is the progress dialog still up with its text changed to Reservation Successful.
        return dialogFragment(a, "dlg_progress") != null && "Reservation Successful".equals(((TextView)
                dialogFragment(a, "dlg_progress").getDialog().findViewById(R.id.txtProgressMsg)).getText().toString());
    }

    private static void enter(Activity a, int row, String tag, String text)
    {
        // Tapping the row opens its input dialog under the given tag; OK hands the typed text back
        // to the screen.
        tap(a.findViewById(row));
        AlertDialog dlg = dialog(a, tag);
        ((EditText) dlg.findViewById(R.id.txtDlgInput)).setText(text);
        press(dlg, DialogInterface.BUTTON_POSITIVE);
    }

    private static DialogFragment dialogFragment(Activity a, String tag)
    {
        // Null while no dialog with that tag is added, which the waits use to tell when one has
        // closed.
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

}
