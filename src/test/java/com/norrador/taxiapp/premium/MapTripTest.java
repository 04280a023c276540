/*
 * Tests how the map follows a booked ride and the actions it offers on that ride, by driving
 * MapActivity under Robolectric against the shared `_server`. Each test follows the same steps. It
 * books a ride with bookRide and opens the map on it with track. It then moves the ride on at the
 * server with serverSteps and has the map ask with poll. The map changes its screen only after its
 * own status request, so server changes stay hidden until poll runs. Checks read the screen text,
 * the map markers, dialogs, the server's trip record and the trip row read back through tripInDb.
 */
package com.norrador.taxiapp.premium;

import static com.norrador.taxiapp.premium.MapPickupTest.dialogText;
import static com.norrador.taxiapp.premium.MapPickupTest.markers;
import static com.norrador.taxiapp.premium.MapPickupTest.menu;
import static com.norrador.taxiapp.premium.MapPickupTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.MapActivity;
import com.norrador.taxiapp.premium.activity.PaymentActivity;
import com.norrador.taxiapp.premium.activity.PromoCodesActivity;
import com.norrador.taxiapp.premium.activity.TipActivity;
import com.norrador.taxiapp.premium.activity.TripDetailsActivity;
import com.norrador.taxiapp.premium.data.BookTripData;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.standin.ServerStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 11 and 12: the map tracks a booked ride, and the ride's actions from the map. */
public class MapTripTest extends JobTestBase
{
    /**
     * Host name given to every booking and to serverSteps' getTripStatus calls; both use the same
     * value so that status requests reach the ride's site.
     */
    private static final String SITE_SERVER = "dispatch.cedarharbor.example";

    /**
     * Books a ride now from 7 Elm Ct with fleet Y (to the airport, or with no destination) as
     * BookTripActivity does, and saves it in the DB as its saveNewTrip does.
     */
    private static int bookRide(DBCCInfo card, boolean toAirport)
    {
        BookTripData book = new BookTripData("Ann Rider", "5551234567");
        book.setPickupAddr(address("7", "Elm Ct", "Cedar Harbor", "43991", 40.1080, -81.9075));
        // With toAirport false the booking has no drop address, which is what gives the tracked
        // map its Set Destination menu item in setTheRidesDestinationFromTheMenu.
        if (toAirport)
            book.setDropAddr(address("900", "Airport Rd", "Cedar Harbor", "43992", 40.0750, -81.8650));
        book.setSite("CEDAR");
        book.setServerIP(SITE_SERVER);
        book.setFleetId("Y");
        book.setChargeNbr("");
        // With a card, the customer id and the card's token go on the booking and the token also
        // goes to bookTrip; with a null card neither is set and bookTrip gets null.
        if (card != null) {
            book.setCustId(user().getCustomerId());
            book.setPaymentToken(card.Token);   // no default tip set: no tip percent is sent
        }
        // The trip number bookTrip returns is the key every later helper and server lookup uses.
        return bookTrip(book, "5551234567", card == null ? null : card.Token);
    }

    /** TripListActivity's row (and BookTrip's reservation): the map for the ride; its first status poll is in. */
    private static ActivityController<MapActivity> track(int nbr) throws Exception
    {
        MapData data = new MapData();
        // The TRIP display type, together with the trip number extra, opens the map in
        // ride-tracking mode; setup() runs the activity through create, start and resume.
        data.setDisplayType(MapData.DisplayType.TRIP);
        ActivityController<MapActivity> ctrl = Robolectric.buildActivity(MapActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MapActivity.class).putExtra("com.norrador.taxiapp.mapdata", data).putExtra("com.norrador.taxiapp.tripnbr", nbr)).setup();
        // The caller gets a map that has already loaded the ride and shows its first status.
        pass(() -> screenText(ctrl.get()).startsWith("Trip booked"));
        return ctrl;
    }

    /** The map asks the ride's status every 6 to 10 s of real time: the test makes the last ask that old instead of waiting. */
    private static void poll(MapActivity map) throws Exception
    {
        // The map holds the ride in its private `_trip` field. Setting that ride's last status
        // update time to 0 makes the next check see the last request as long past, so the map asks
        // again at once.
        java.lang.reflect.Field f = MapActivity.class.getDeclaredField("_trip");
        f.setAccessible(true);
        ((DBTripData) f.get(map)).setLastStatusUpdateDt(0);
        // The request count is taken first, so only a GetTripStatus made after this point
        // satisfies the condition; an older one in the log would pass it straight away.
        int n = _server.requests().size();
        pass(() -> _server.requests().subList(n, _server.requests().size()).contains("GetTripStatus"));
    }

    /** Time passes at the server: the ride moves on by this many steps. */
    private static void serverSteps(int nbr, int steps)
    {
        // These calls go straight through WSHelper and not through the map, so the ride advances
        // at the server while the map's screen stays on the old state until the next poll.
        for (int i = 0; i < steps; i++)
            WSHelper.getInstance().getTripStatus(nbr, SITE_SERVER);
    }

    /** A proxy that answers each request "504 Gateway Timeout", as when the server is too slow; returns its port. */
    private static int timingOutProxy() throws Exception
    {
        // Port 0 lets the system pick any free port; the chosen port is returned for the
        // http.proxyPort property.
        ServerSocket proxy = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads and discards header lines up to the blank line that ends them, or to
                    // end of stream, so the reply goes out after the client has sent its headers;
                    // any body is not read.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    // Try-with-resources closes each socket after this one fixed reply, and
                    // Connection: close tells the client not to reuse it.
                    s.getOutputStream().write("HTTP/1.1 504 Gateway Timeout\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                }
                catch (IOException e) {
                    // Any IOException, from accept or from one connection, ends the loop and the
                    // thread, so later requests to the port get no answer.
                    return;
                }
            }
        });
        // As a daemon the thread does not keep the JVM alive while it blocks in accept; the server
        // socket itself is never closed here.
        t.setDaemon(true);
        t.start();
        return proxy.getLocalPort();
    }

    @Test
    public void tracksTheRideFromBookedToComplete() throws Exception
    {
        int nbr = bookRide(addCard("visa-1111", ""), true);
        MapActivity map = track(nbr).get();
        // while the ride waits for a cab, the fleet's free cabs near the pickup show
        pass(() -> markers(map).matches("Pickup\\|Destination\\|(\\d+ - [^|]+\\|)+"));

        poll(map);
        pass(() -> screenText(map).matches("(?s).*\nETA: \\d+ min\n.*"));
        // The cab number the server assigned is the basis for the expected status line, header
        // lines and marker list below.
        Object cab = _server.trip(nbr).get("CabNumber");
        DBTripData trip = tripInDb(nbr);
        assertEquals("Car " + cab + " is on the way", trip.getStatusDispTxt());
        assertFalse(trip.getDriverName().isEmpty());
        assertTrue(screenText(map).startsWith(String.format("Car %s is on the way\n%s\nHarbor Yellow Cab #%s\nPlate: HYC %s\nETA: ",
                cab, trip.getDriverName(), cab, cab)));
        // Once a cab is assigned, the markers list only that cab instead of the free cabs around
        // the pickup.
        assertEquals("Pickup|Destination|" + cab + "|", markers(map));
        // the driver's photo (the picture stand-in's 48 px square) replaces the placeholder
        pass(() -> ((BitmapDrawable) ((ImageView) map.findViewById(R.id.imgDriverPic)).getDrawable()).getBitmap().getWidth() == 48);

        serverSteps(nbr, 2);
        poll(map);
        pass(() -> tripInDb(nbr).isPickedUp());
        assertTrue(screenText(map).startsWith("Trip in progress\n"));
        // The cancel option is gone once the ride is picked up.
        assertFalse(screenText(map).contains("Cancel Order"));
        poll(map);
        pass(() -> tripInDb(nbr).isComplete());
        assertTrue(screenText(map).startsWith("Trip complete\n"));
        trip = tripInDb(nbr);   // the card is charged the fare and the fleet's default tip of 15%
        assertTrue(trip.getFare() > 0);
        // The cost is the fare times 1.15 within a cent; for example, a fare of 20.00 must give a
        // cost of 23.00.
        assertEquals(trip.getFare() * 1.15, trip.getCost(), 0.01);
        assertEquals(trip.getCost(), trip.getPaidAmt(), 0);
    }

    @Test
    public void messageAndCallTheDriverOnceACabIsAssigned() throws Exception
    {
        int nbr = bookRide(null, true);
        MapActivity map = track(nbr).get();
        // The trip info panel stays hidden until a poll brings a cab to show.
        assertEquals(View.GONE, map.findViewById(R.id.layoutTripInfo).getVisibility());
        poll(map);
        pass(() -> map.findViewById(R.id.imgMsgIcon).getVisibility() == View.VISIBLE);

        click(map, R.id.imgMsgIcon);
        press(dialog(map, "dlg_msg_to_drv"), AlertDialog.BUTTON_POSITIVE);   // nothing typed: nothing sent
        click(map, R.id.imgMsgIcon);
        ((EditText) dialog(map, "dlg_msg_to_drv").findViewById(R.id.txtDlgInput)).setText("At the north door");
        press(dialog(map, "dlg_msg_to_drv"), AlertDialog.BUTTON_POSITIVE);
        pass(() -> dialogText(map, "dlg_ok").equals("Your message was sent to the driver."));
        // The server stores the passenger's text with the "(Passenger Message): " prefix; the
        // empty first attempt added nothing, so this is the only entry.
        assertEquals(List.of("(Passenger Message): At the north door"), _server.trip(nbr).get("Messages"));
        press(dialog(map, "dlg_ok"), AlertDialog.BUTTON_POSITIVE);

        // a message times out; a status poll comes in before Retry, which sends the same message
        System.setProperty("http.proxyPort", String.valueOf(timingOutProxy()));
        try {
            click(map, R.id.imgMsgIcon);
            ((EditText) dialog(map, "dlg_msg_to_drv").findViewById(R.id.txtDlgInput)).setText("Two bags");
            press(dialog(map, "dlg_msg_to_drv"), AlertDialog.BUTTON_POSITIVE);
            pass(() -> dialog(map, "dlg_timed_out") != null);
        }
        finally {
            // Runs even if the timed-out dialog never appears, before the test goes on to talk to
            // the server again.
            ServerStandIn.start();
        }
        // A status poll lands while the timed-out dialog is still open, before Retry is pressed.
        poll(map);
        Thread.sleep(300);
        press(dialog(map, "dlg_timed_out"), AlertDialog.BUTTON_POSITIVE);
        pass(() -> dialogText(map, "dlg_ok").equals("Your message was sent to the driver."));
        // The retried text is the second entry, after the first message, so Retry sent the same
        // message again.
        assertEquals("(Passenger Message): Two bags", ((List<?>) _server.trip(nbr).get("Messages")).get(1));
        press(dialog(map, "dlg_ok"), AlertDialog.BUTTON_POSITIVE);

        click(map, R.id.imgPhoneIcon);
        press(dialog(map, "dlg_call_driver"), AlertDialog.BUTTON_POSITIVE);
        pass(() -> dialogText(map, "dlg_ok").equals("Your call is being connected. Your phone will ring shortly."));
        // Calling the driver puts "(Call the passenger)" into the trip's message list rather than
        // a passenger message.
        assertTrue(((List<?>) _server.trip(nbr).get("Messages")).contains("(Call the passenger)"));
    }

    @Test
    public void cancelTheRideOrHearWhyItCannotBe() throws Exception
    {
        int nbr = bookRide(null, true);
        MapActivity map = track(nbr).get();
        // On a tracked ride this button offers cancellation, confirmed through dlg_cancel.
        click(map, R.id.btnMapConfirmOrder);
        press(dialog(map, "dlg_cancel"), AlertDialog.BUTTON_POSITIVE);
        pass(() -> screenText(map).startsWith("Cancel pending...\n"));
        // The server marks the ride canceled at once while the screen still says pending; the DB
        // row changes only after the next poll.
        assertEquals("Trip canceled", _server.trip(nbr).get("Status"));
        assertFalse(screenText(map).contains("Cancel Order"));
        poll(map);
        pass(() -> tripInDb(nbr).isCanceled());

        int riding = bookRide(null, true);
        MapActivity map2 = track(riding).get();
        serverSteps(riding, 4);   // picked up, before the map hears of it
        click(map2, R.id.btnMapConfirmOrder);
        press(dialog(map2, "dlg_cancel"), AlertDialog.BUTTON_POSITIVE);
        // The server refuses because the ride is already picked up, even though the map had not
        // yet heard of it and still offered cancellation.
        pass(() -> dialogText(map2, "dlg_cancel_failed").equals("This ride can no longer be canceled."));
        // A refused cancel leaves the stored ride active.
        assertTrue(tripInDb(riding).isActive());
    }

    @Test
    public void setTheRidesDestinationFromTheMenu() throws Exception
    {
        int nbr = bookRide(null, false);
        ActivityController<MapActivity> ctrl = track(nbr);
        MapActivity map = ctrl.get();
        // The ride has no destination, so the menu offers Set Destination; the intent picked from
        // that item is started next.
        assertEquals("Ride Details|Set Destination|", menu(map, "Set Destination"));
        Intent drop = shadowOf(map).getNextStartedActivity();

        // The destination picker is a second MapActivity, built here by hand from the started
        // intent.
        MapActivity dropMap = Robolectric.buildActivity(MapActivity.class, drop).setup().get();
        type(dropMap, R.id.txtSearchPlaces, "mall");
        click(dropMap, R.id.btnMapSearchPlaces);
        pass(() -> dialog(dropMap, "dlg_choose_addr") != null);
        // Searching "mall" offers an address in dlg_choose_addr; the positive button takes it, and
        // confirming returns it as the picker's result.
        press(dialog(dropMap, "dlg_choose_addr"), AlertDialog.BUTTON_POSITIVE);
        click(dropMap, R.id.btnMapConfirmOrder);

        // The result is delivered between pause and resume, as Android does when a started
        // activity returns.
        ctrl.pause();
        shadowOf(map).receiveResult(drop, shadowOf(dropMap).getResultCode(), shadowOf(dropMap).getResultIntent());
        ctrl.resume();
        pass(() -> markers(map).contains("Destination"));
        // The new destination reaches both the server's trip and the stored trip.
        assertEquals("500 Market Blvd", _server.trip(nbr).get("DestStreet"));
        assertEquals("500 Market Blvd", tripInDb(nbr).getDropStreet());
        // With a destination set, Set Destination no longer shows in the menu.
        assertEquals("Ride Details|", menu(map, ""));
    }

    @Test
    public void theRidesCardTipAndPromoOpenTheirScreensAndANewCardShows() throws Exception
    {
        DBCCInfo visa = addCard("visa-1111", "");
        DBCCInfo master = addCard("mastercard-4444", "");
        int nbr = bookRide(visa, true);
        ActivityController<MapActivity> ctrl = track(nbr);
        MapActivity map = ctrl.get();
        // Three server steps plus the poll put the ride in the picked-up state, where the tip
        // panel shows.
        serverSteps(nbr, 3);
        poll(map);
        pass(() -> map.findViewById(R.id.layoutTipTrack).getVisibility() == View.VISIBLE);   // picked up
        // Before any change, the card shown is the one the ride was booked with.
        assertEquals(visa.CCNbr, ((TextView) map.findViewById(R.id.txtPaymentCardNbr)).getText().toString());

        tap(map.findViewById(R.id.layoutChangeTip));
        Intent tip = shadowOf(map).getNextStartedActivity();
        assertEquals(TipActivity.class.getName(), tip.getComponent().getClassName());
        // The tip and promo screens both get the ride's trip number as an extra.
        assertEquals(nbr, tip.getIntExtra("com.norrador.taxiapp.tripnbr", 0));
        tap(map.findViewById(R.id.layoutChangeCoupon));
        Intent promo = shadowOf(map).getNextStartedActivity();
        assertEquals(PromoCodesActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals(nbr, promo.getIntExtra("com.norrador.taxiapp.tripnbr", 0));

        tap(map.findViewById(R.id.layoutPayment));
        Intent pay = shadowOf(map).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // PaymentActivity (PaymentTest) keeps the other card for the ride; on its OK the map shows it
        DBTripData trip = tripInDb(nbr);
        // The card change that PaymentActivity would make is written to the stored trip directly.
        trip.setPaymentToken(master.Token);
        inDb(db -> { db.updateTripInfo(trip); return trip; });
        ctrl.pause();
        // A RESULT_OK from payment makes the map read the trip again and show the new card's
        // number.
        shadowOf(map).receiveResult(pay, Activity.RESULT_OK, null);
        ctrl.resume();
        assertEquals(master.CCNbr, ((TextView) map.findViewById(R.id.txtPaymentCardNbr)).getText().toString());
    }

    @Test
    public void rideDetailsThatDeleteTheRideCloseTheMap() throws Exception
    {
        int nbr = bookRide(null, true);
        ActivityController<MapActivity> ctrl = track(nbr);
        MapActivity map = ctrl.get();
        menu(map, "Ride Details");
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(nbr, details.getIntExtra("com.norrador.taxiapp.tripnbr", 0));

        // The map is paused but not resumed, so it is finishing only because of the result.
        ctrl.pause();
        shadowOf(map).receiveResult(details, Activity.RESULT_OK, null);   // as TripDetailsActivity.deleteTrip returns
        // A RESULT_OK from ride details makes the map finish.
        assertTrue(map.isFinishing());
    }
}
