/*
 * These tests exercise the My Rides list, ride details, driver rating and fleet info screens
 * against rides really booked at the server held by `_server`. `book` fills a DBTripData with
 * fixed pickup data at the shared site and books it through bookTrip, then returns the row saved
 * in the DB. So each test starts from real server and DB state. Tests advance the paused main
 * looper with `idle`, poll conditions with `waitFor`, tap views, and read started intents with
 * `next` and dialogs with `dialog`. The rating dialog is read from the activity's private
 * `_dlgRateDriver` field. `sendRating` feeds GPS fixes until the server records the rating.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.BookTripActivity;
import com.norrador.taxiapp.premium.activity.FleetInfoActivity;
import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.MapActivity;
import com.norrador.taxiapp.premium.activity.TripDetailsActivity;
import com.norrador.taxiapp.premium.activity.TripListActivity;
import com.norrador.taxiapp.premium.data.BookTripData;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.dialog.DlgRateDriver;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.standin.ServerStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 13, 14, 15: My Rides, ride details (cancel, delete, repeat, driver rating), fleet info. */
public class RidesTest extends JobTestBase
{
    /**
     * Intent extra key under which every screen here receives the ride number.
     */
    private static final String TRIP_NBR = "com.norrador.taxiapp.tripnbr";

    @Test
    public void myRidesListsActiveAndPreviousRidesPollsThemAndOpensMapOrDetails() throws Exception
    {
        // Two days ahead makes the third booking a reservation instead of a now ride.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        DBTripData now = book("12 Harbor St", null);
        DBTripData gone = book("48 Harbor St", null);
        DBTripData future = book("1 Civic Plz", later);
        // The ride is canceled through WSHelper directly, so the list learns of it only by polling
        // its status.
        WSHelper.getInstance().cancelTrip(gone.getTripNbr(), gone.getServerIP());  // by the dispatcher

        TripListActivity list = Robolectric.buildActivity(TripListActivity.class).setup().get();
        ViewGroup active = list.findViewById(R.id.layoutActiveRides);
        ViewGroup prev = list.findViewById(R.id.layoutPreviousRides);
        // The canceled ride is still active in the DB until its status is polled, so all three
        // bookings start in the active list.
        assertEquals(3, active.getChildCount());
        // The reservation two days out is the first active row, followed by its pickup city line.
        assertTrue(screenText(list).startsWith("Close\nMy Rides\nActive Rides\n1 Civic Plz\nCedar Harbor, OH\n"));

        // one ride's status is polled a tick; the canceled one moves to the previous rides
        idle(500);
        waitFor(() -> trip(future).getStatus().equals("Trip booked"));
        // Five more seconds of looper time let the polling reach the canceled ride and move it to
        // the previous list, leaving two active rows.
        idle(5000);
        waitFor(() -> prev.getChildCount() == 1);
        assertEquals("Trip canceled", trip(gone).getStatus());
        assertEquals(2, active.getChildCount());

        // With the canceled ride gone, child 1 is the now ride after the reservation at index 0.
        // An active row opens the map, while a previous row opens the details.
        tap(active.getChildAt(1));
        assertEquals(now.getTripNbr(), next(list, MapActivity.class).getIntExtra(TRIP_NBR, 0));
        tap(prev.getChildAt(0));
        assertEquals(gone.getTripNbr(), next(list, TripDetailsActivity.class).getIntExtra(TRIP_NBR, 0));
    }

    @Test
    public void rideDetailsPollCancelDeleteAndOpenFleetAndMap() throws Exception
    {
        DBTripData ride = book("12 Harbor St", null);
        // The screen is built with the same intent My Rides sends, carrying only the ride number.
        TripDetailsActivity det = Robolectric.buildActivity(TripDetailsActivity.class, details(ride)).setup().get();
        idle(500);
        waitFor(() -> screenText(det).contains("Status\nTrip booked\n"));
        assertTrue(screenText(det).contains("Name\nAnn Rider\nPhone\n555-000-1111\nPickup\n12 Harbor St, Cedar Harbor, OH\nWhen\nNow\n"));
        // Fleet "Y" was set by `book`. The details screen fetches that fleet's record from the
        // server and stores it in the DB.
        waitFor(() -> inDb(db -> db.getFleetData("Y")) != null);  // not in the DB yet: fetched from the server and kept

        det.findViewById(R.id.btnFleetInfo).performClick();
        Intent fleet = next(det, FleetInfoActivity.class);
        assertEquals("Y", fleet.getStringExtra("com.norrador.taxiapp.fleetid"));
        // Fleet info receives both the ride's fleet id and the server address the ride was booked
        // at.
        assertEquals(ServerStandIn.SITE_SERVER, fleet.getStringExtra("com.norrador.taxiapp.serverip"));
        det.findViewById(R.id.btnShowMap).performClick();
        assertEquals(ride.getTripNbr(), next(det, MapActivity.class).getIntExtra(TRIP_NBR, 0));

        // The same button first asks to cancel. After a cancel it reads Delete Ride and removes
        // the row instead.
        det.findViewById(R.id.btnDeleteRide).performClick();
        press(dialog(det, "dlg_cancel"), AlertDialog.BUTTON_POSITIVE);
        // The local row shows the pending text, while the server already records the ride as
        // canceled.
        waitFor(() -> "Cancel pending...".equals(trip(ride).getStatus()));
        assertEquals("Trip canceled", _server.trip(ride.getTripNbr()).get("Status"));
        assertTrue(screenText(det).contains("Delete Ride"));
        det.findViewById(R.id.btnDeleteRide).performClick();
        press(dialog(det, "dlg_delete"), AlertDialog.BUTTON_POSITIVE);
        // Deleting removes the DB row, so `trip` now returns null, and the screen finishes with
        // RESULT_OK.
        assertNull(trip(ride));
        assertTrue(det.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(det).getResultCode());
    }

    @Test
    public void paidRideAsksForRatingWithCachedPhotoAndSendsItWithComment() throws Exception
    {
        DBTripData ride = book("12 Harbor St", null);
        pollAtServer(ride, 2);  // as the map does: a cab is assigned, and its driver's photo kept
        DBTripData t = trip(ride);
        // The driver's picture URL is taken from the error-message field of the parsed generic
        // response. It is saved on the local row so the details screen can load the photo.
        t.setDriverPicURL(WSGenericRespData.parseData(WSHelper.getInstance().getDriverPicURL(ride.getTripNbr(),
                ride.getServerIP()).getRespData()).getErrorMsg());
        inDb(db -> { db.updateTripInfo(t); return t; });

        // The request count before the screen opens, so that later only this test's DriverPicture
        // fetches are counted.
        int asked = _server.requests().size();  // opened as the push notice of a paid ride opens it
        // The forceupdate flag plus a paid amount of 12.5 make the screen open the rating dialog.
        // The amount is shown formatted as 12.50.
        ActivityController<TripDetailsActivity> ctl = Robolectric.buildActivity(TripDetailsActivity.class, details(ride)
                .putExtra("com.norrador.taxiapp.forceupdate", true).putExtra("com.norrador.taxiapp.paid", 12.5)).setup();
        // The photo loads asynchronously, so the test waits until the image view has a drawable.
        waitFor(() -> ((ImageView) rateDialog(ctl.get()).getDialog().findViewById(R.id.imgDriverPic)).getDrawable() != null);
        assertTrue(screenText(ctl.get()).contains("Paid\n12.50\n"));
        // no stars: refused, and the OK of that message leaves the ride alone
        rateDialog(ctl.get()).getDialog().findViewById(R.id.btnDlgSendRating).performClick();
        // Confirming the no-stars message must leave the rating dialog open, with nothing sent.
        press(dialog(ctl.get(), "dlg_no_stars"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(rateDialog(ctl.get()).getDialog().isShowing());
        // The retained cache fragment is kept so the test can check that the same instance
        // survives recreation.
        Object cache = ctl.get().getFragmentManager().findFragmentByTag("ImageCacheFragment");

        // a new configuration: the photo comes from the kept ImageCache, not the server
        ctl.recreate();
        TripDetailsActivity det = ctl.get();
        DlgRateDriver rate = rateDialog(det);
        waitFor(() -> ((ImageView) rate.getDialog().findViewById(R.id.imgDriverPic)).getDrawable() != null);
        assertSame(cache, det.getFragmentManager().findFragmentByTag("ImageCacheFragment"));
        // Exactly one DriverPicture request since `asked` proves that the recreated screen took
        // the photo from the retained cache.
        assertEquals(1, _server.requests().stream().skip(asked).filter("DriverPicture"::equals).count());

        rate.getDialog().findViewById(R.id.btnRatingComment).performClick();
        AlertDialog dlg = dialog(det, "dlg_enter_comment");
        ((EditText) dlg.findViewById(R.id.txtDlgInput)).setText("  Kind and quick ");
        // The comment typed with surrounding spaces reaches the server trimmed.
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        ((RatingBar) rate.getDialog().findViewById(R.id.ratingDriver)).setRating(4);
        sendRating(rate, ride);
        assertEquals("Kind and quick", _server.trip(ride.getTripNbr()).get("RatingComments"));
        // Rating a paid ride must not cancel it. After sending, the screen starts MainActivity.
        assertFalse("Trip canceled".equals(_server.trip(ride.getTripNbr()).get("Status")));
        next(det, MainActivity.class);
    }

    @Test
    public void rideTooFarAlongIsNotCanceledAndOnceCompleteBackAsksForRating() throws Exception
    {
        DBTripData ride = book("12 Harbor St", null);
        pollAtServer(ride, 5);  // as the map does, until picked up
        TripDetailsActivity det = Robolectric.buildActivity(TripDetailsActivity.class, details(ride)).setup().get();
        det.findViewById(R.id.btnDeleteRide).performClick();
        press(dialog(det, "dlg_cancel"), AlertDialog.BUTTON_POSITIVE);
        // Once the server has the ride at picked-up status, the cancel is refused and this message
        // dialog is shown.
        waitFor(() -> dialog(det, "dlg_cancel_failed") != null);
        assertEquals("This ride can no longer be canceled.", ((TextView) dialog(det, "dlg_cancel_failed")
                .findViewById(android.R.id.message)).getText().toString());
        assertEquals("Passenger picked up", _server.trip(ride.getTripNbr()).get("Status"));

        idle(500);
        // Looper time lets the screen poll until the local row is marked complete. Close then
        // shows the rating dialog instead of just finishing.
        waitFor(() -> trip(ride).isComplete());
        det.findViewById(R.id.btnClose).performClick();
        DlgRateDriver rate = rateDialog(det);
        ((RatingBar) rate.getDialog().findViewById(R.id.ratingDriver)).setRating(5);
        sendRating(rate, ride);
        // With no comment entered, the server records an empty RatingComments.
        assertEquals("", _server.trip(ride.getTripNbr()).get("RatingComments"));
        assertTrue(det.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(det).getResultCode());
    }

    @Test
    public void fleetInfoComesFromTheServerOnceThenFromTheDb() throws Exception
    {
        // The first open of fleet "B" fetches its record from the server and stores it in the DB.
        FleetInfoActivity info = fleetInfo("B");
        waitFor(() -> screenText(info).contains("Bluebird Cars\n555-010-0456\nhttp://bluebird-cars.example\nSedans and minivans\n"));
        assertEquals("Bluebird Cars", inDb(db -> db.getFleetData("B")).getName());
        // Request count after the first fetch. Neither the second open of "B" nor the open with an
        // empty id may add to it.
        int asked = _server.requests().size();

        assertTrue(screenText(fleetInfo("B")).contains("Bluebird Cars\n555-010-0456\n"));
        // without a fleet id nothing is asked and the fields stay blank
        assertFalse(screenText(fleetInfo("")).contains("Bluebird"));
        assertEquals(asked, _server.requests().size());
    }

    /** A ride booked at the server stand-in as BookTripActivity repeats one, and saved as its saveNewTrip does. */
    private static DBTripData book(String street, Calendar due)
    {
        // All fields are fixed, so rides differ only by street and due date. The pickup
        // coordinates are the integers that setPickupLat and setPickupLon take.
        DBTripData ride = new DBTripData();
        ride.setSite(ServerStandIn.SITE);
        ride.setServerIP(ServerStandIn.SITE_SERVER);
        ride.setFleetID("Y");
        ride.setName("Ann Rider");
        ride.setPhone("5550001111");
        ride.setPickupStreet(street);
        ride.setPickupCityState("Cedar Harbor, OH");
        ride.setPickupZipCode("43990");
        ride.setPickupLat(40102100);
        ride.setPickupLon(-81898500);
        // createBookTrip builds the booking from the ride. A due date turns it into a reservation
        // by clearing the now-trip flag.
        BookTripData data = ride.createBookTrip();
        if (due != null) {
            data.setDateTime(due);
            data.setNowTrip(false);
        }
        // bookTrip returns the ride number. The reservation must have succeeded before the saved
        // row is read back from the DB.
        int tripNbr = bookTrip(data, "5550001111", null);
        assertTrue(data.getReservation().isSuccess());
        return tripInDb(tripNbr);
    }

    private static void pollAtServer(DBTripData ride, int times)
    {
        // Each call sends one status request, which moves the ride's status along at the server.
        // No screen is involved.
        for (int i = 0; i < times; i++) {
            WSHelper.getInstance().getTripStatus(ride.getTripNbr(), ride.getServerIP());
        }
    }

    /** Ride details as My Rides opens them. */
    private static Intent details(DBTripData ride)
    {
        return new Intent(getApplication(), TripDetailsActivity.class).putExtra(TRIP_NBR, ride.getTripNbr());
    }

    private static FleetInfoActivity fleetInfo(String fleetId)
    {
        return Robolectric.buildActivity(FleetInfoActivity.class, new Intent(getApplication(), FleetInfoActivity.class)
                .putExtra("com.norrador.taxiapp.fleetid", fleetId)
                .putExtra("com.norrador.taxiapp.serverip", ServerStandIn.SITE_SERVER)).setup().get();
    }

    private static DBTripData trip(DBTripData ride)
    {
        // The ride is read fresh from the DB each time, so status changes show and a deleted ride
        // yields null.
        return tripInDb(ride.getTripNbr());
    }

    private static void idle(long ms)
    {
        // Advances the paused main looper by the given time, running posted tasks and any delayed
        // tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rating dialog the screen shows now (a recreated screen shows its own). */
    private static DlgRateDriver rateDialog(TripDetailsActivity det) throws Exception
    {
        // Running pending main-thread tasks first makes sure a dialog just requested has been
        // created before the field is read.
        idle(0);
        // The field is read by reflection on the given instance, because a recreated activity
        // holds its own dialog, not the old one.
        Field f = TripDetailsActivity.class.getDeclaredField("_dlgRateDriver");
        f.setAccessible(true);
        return (DlgRateDriver) f.get(det);
    }

    /** Send, then the device's GPS fixes until the server has the rating. */
    private static void sendRating(DlgRateDriver rate, DBTripData ride) throws Exception
    {
        rate.getDialog().findViewById(R.id.btnDlgSendRating).performClick();
        LocationManager lm = getApplication().getSystemService(LocationManager.class);
        // Each waitFor round posts a fresh GPS fix with 10 m accuracy until the server's trip
        // record has a DriverRating.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        waitFor(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setAccuracy(10);
            shadowOf(lm).simulateLocation(fix);
            return _server.trip(ride.getTripNbr()).containsKey("DriverRating");
        });
        // The rating saved on the local row must equal the one the server recorded.
        assertEquals(trip(ride).getDriverRating(), _server.trip(ride.getTripNbr()).get("DriverRating"));
    }
}
