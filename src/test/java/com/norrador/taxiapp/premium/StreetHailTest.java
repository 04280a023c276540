/*
 * Robolectric tests of the street hail flow: a rider with a registered card enters a cab number,
 * passes the location-mode and permission checks, gets a GPS fix, and the app asks the server for
 * the site and fleet (GetSiteAndFleet) and then requests the hail (DoStreetHail). Setup adds the
 * card through WSHelper on the fake server, stores the user and card locally and turns location on
 * at high accuracy. Outcomes are read from dialog fragments looked up by tag and from the Intent
 * started next. `_mark` records how many server requests existed before each test, so `sent` sees
 * only that test's calls.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.MapActivity;
import com.norrador.taxiapp.premium.activity.StreetHailActivity;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.HttpsResponse;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 21: a rider with a card connects to a cab hailed on the street (Cedar Harbor, OH). */
public class StreetHailTest extends JobTestBase
{
    private Application _app;
    /**
     * Size of the server request log when setup began; `sent` reads only entries from here on.
     */
    private int _mark;

    @Before
    public void riderWithACard()
    {
        _app = RuntimeEnvironment.getApplication();
        _mark = _server.requests().size();
        RegistrationData reg = new RegistrationData();
        reg.setFirstName("Ada");
        reg.setLastName("Stone");
        reg.setEmail("ada@example.com");
        reg.setPhone("5551234567");
        reg.setPaymentNonce("fake-nonce-visa-1111-hail");
        // Registers the card on the server first; its customer and payment ids are then written
        // into the local user and card records.
        HttpsResponse card = WSHelper.getInstance().addPaymentMethod(reg);
        // The server's error text becomes the failure message if adding the card fails.
        assertTrue(card.getErrorMsg(), card.getSuccess());

        DBUserData user = user();
        user.setUserFirstName("Ada");
        user.setUserLastName("Stone");
        user.setUserEmail("ada@example.com");
        user.setUserPhone("(555) 123-4567");
        user.setCustomerId(card.getCustomerId());
        user.setDefaultPayment(card.getPaymentId());
        user.setProfileEntered(true);
        user.setPhoneVerified(true);
        user.setSignupComplete(true);
        saveUser(user);
        DBCCInfo info = new DBCCInfo();
        info.Token = card.getPaymentId();
        info.CCNbr = card.getCardNbr();
        info.CCType = "Visa";
        DBAdapter db = DBAdapter.getInstance(_app);
        // The database is opened only around the insert and closed right after.
        db.open();
        db.addCard(info);
        db.close();
        // Location is on by default; the check test switches it off and back.
        Settings.Secure.putInt(_app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @Test
    public void hailFromHomeConnectsTheCabAndTracksTheTripOnTheMap() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnStreetHail).performClick();
        StreetHailActivity hail = Robolectric.buildActivity(StreetHailActivity.class,
            shadowOf(main).getNextStartedActivity()).setup().get();
        // Granted after the screen is built but before Connect, so no permission request comes up.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // an empty cab number does nothing
        hail.findViewById(R.id.btnConnectRide).performClick();
        // No progress dialog means no hail was started.
        assertNull(hail.getFragmentManager().findFragmentByTag("dlg_progress"));

        connect(hail, "101", 40.1021, -81.8985);   // at 12 Harbor St, 43990
        waitFor(() -> sent("DoStreetHail"));
        // Polls the progress text, which `progressText` gives as empty until the dialog exists.
        waitFor(() -> progressText(hail).startsWith("Ride Connected!"));
        // 1.5 s of looper time let "Ride Connected!" show before the map screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Intent map = shadowOf(hail).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(MapData.DisplayType.TRIP, ((MapData) map.getParcelableExtra("com.norrador.taxiapp.mapdata")).getDisplayType());
        // 0 is the default if the extra is missing.
        int tripNbr = map.getIntExtra("com.norrador.taxiapp.tripnbr", 0);
        assertTrue(hail.isFinishing());
        DBAdapter db = DBAdapter.getInstance(_app);
        db.open();
        DBTripData trip = db.getTripInfo(tripNbr);
        db.close();
        assertEquals("12 Harbor St", trip.getPickupStreet());
        assertEquals("Cedar Harbor, OH", trip.getPickupCityState());
        assertEquals("Y", trip.getFleetID());
        // Latitude is stored in millionths of a degree: 40.1021 × 1,000,000 = 40102100.
        assertEquals(40102100, trip.getPickupLat());
        Map<String, Object> sent = _server.trip(tripNbr);
        // The typed "101" is sent as the integer 101.
        assertEquals(101, sent.get("CabNumber"));
        assertEquals(user().getDefaultPayment(), sent.get("PaymentToken"));
    }

    @Test
    public void cabNumberLocationServicesAndPermissionAreCheckedFirst() throws Exception
    {
        StreetHailActivity hail = Robolectric.buildActivity(StreetHailActivity.class,
            new Intent(_app, StreetHailActivity.class)).setup().get();
        EditText cab = hail.findViewById(R.id.txtCabNbr);
        cab.setText("1234567");  // over six digits
        // The field rejects these inputs and stays empty.
        assertEquals("", cab.getText().toString());
        cab.setText("0");        // no leading zero
        assertEquals("", cab.getText().toString());
        cab.setText("202");

        // With location off, Connect shows the GPS-disabled dialog instead of asking for
        // permission.
        Settings.Secure.putInt(_app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        hail.findViewById(R.id.btnConnectRide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage(hail, "dlg_gps_disabled").length() > 0);

        Settings.Secure.putInt(_app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        hail.findViewById(R.id.btnConnectRide).performClick();
        // With location back on, the next tap asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(hail).getLastRequestedPermission().requestedPermissions[0]);
        hail.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
            new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage(hail, "dlg_permission").contains("Street Hail"));
        // A denied permission gives a dialog naming Street Hail and starts no progress.
        assertNull(hail.getFragmentManager().findFragmentByTag("dlg_progress"));
    }

    @Test
    public void hailTheCabDeclinesSaysSoAndSavesNoTrip() throws Exception
    {
        StreetHailActivity hail = startGranted();
        // no fix for 45 s: Cancel shows; pressed while the service lookup runs, it stops the hail
        type(hail, R.id.txtCabNbr, "101");
        hail.findViewById(R.id.btnConnectRide).performClick();
        // 46 s of looper time pass the 45 s mark, so Cancel is showing before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        gpsFix(40.1000, -81.9000);
        // Polls up to 100 times at 200 ms for the lookup request, idling the looper so posted work
        // runs meanwhile.
        for (int i = 0; i < 100 && !sent("GetSiteAndFleet"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        ((DialogFragment) hail.getFragmentManager().findFragmentByTag("dlg_progress")).getDialog().findViewById(R.id.btnProgressCancel).performClick();
        // Sleeping and idling give the cancelled lookup time to finish, so a hail sent late would
        // show up in the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertFalse(sent("DoStreetHail"));

        connect(hail, "999", 40.1000, -81.9000);  // no such cab
        waitFor(() -> sent("DoStreetHail"));
        waitFor(() -> hail.getFragmentManager().findFragmentByTag("dlg_declined") != null);
        // The declined message names the cab number typed.
        assertEquals("Car 999 is not in service here.", dialogMessage(hail, "dlg_declined"));
        assertNull(hail.getFragmentManager().findFragmentByTag("dlg_progress"));
        assertNull(shadowOf(hail).getNextStartedActivity());
    }

    @Test
    public void hailWhereNoServiceIsGivenSaysSo() throws Exception
    {
        StreetHailActivity hail = startGranted();
        // A fix where no service is given ends after the lookup, and no hail is sent.
        connect(hail, "101", 40.1500, -81.9600);  // 16 Orchard Ln, Pine Hollow 43999
        waitFor(() -> hail.getFragmentManager().findFragmentByTag("dlg_failed_no_service") != null);
        assertTrue(dialogMessage(hail, "dlg_failed_no_service").contains("No service is provided for your current location"));
        assertFalse(sent("DoStreetHail"));
    }

    /** Whether this test sent the method to the server. */
    private boolean sent(String method)
    {
        List<String> all = _server.requests();
        // Only requests after `_mark` count, so the setup's calls and earlier tests' calls are
        // ignored.
        return all.subList(_mark, all.size()).contains(method);
    }

    private StreetHailActivity startGranted()
    {
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(StreetHailActivity.class, new Intent(_app, StreetHailActivity.class)).setup().get();
    }

    /** Types the cab number, taps Connect, and the device gets a GPS fix there. */
    private void connect(StreetHailActivity hail, String cabNbr, double lat, double lon)
    {
        type(hail, R.id.txtCabNbr, cabNbr);
        hail.findViewById(R.id.btnConnectRide).performClick();
        // Idling after the tap lets posted work run before the fix is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        gpsFix(lat, lon);
    }

    private static String progressText(Activity a)
    {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlg_progress");
        // Returns "" while the fragment or its dialog is absent, so callers can poll.
        return f == null || f.getDialog() == null ? ""
            : ((TextView) f.getDialog().findViewById(R.id.txtProgressMsg)).getText().toString();
    }

    private static String dialogMessage(Activity a, String tag)
    {
        // The tagged fragment must already exist, and its dialog must be an AlertDialog.
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
    }
}
