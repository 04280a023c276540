/*
 * Tests the promo code screen from its three starts. The menu start has no extras and fetches
 * codes for the device's location. The book-trip start passes map data, with the fleet's codes
 * already parsed into Common. The booked-trip start passes a trip number. The device runs in a
 * zone behind UTC, and its geocoder is replaced by DeviceGeocoder, whose zip field a test can set
 * to null to force a server lookup. Tests apply codes through apply, read the list with textOf,
 * and check the server's request log and trip records and the verified-coupon table.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.PromoCodesActivity;
import com.norrador.taxiapp.premium.data.BookTripData;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.TripData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;
import com.norrador.taxiapp.standin.ServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job 20, promo codes, from its three starts, on a device in a time zone west of UTC. */
// MyLocManager reads the clock that the looper moves, so a fix can grow old in a test
@Config(shadows = PromoCodesTest.DeviceGeocoder.class, instrumentedPackages = "com.norrador.taxiapp.premium.util.MyLocManager")
public class PromoCodesTest extends JobTestBase
{
    /**
     * Description line that the list shows for each code, each followed by a city line.
     */
    private static final String WELCOME10 = "10% off rides with Harbor Yellow Cab";
    private static final String HARBOR5 = "$5 off a ride of $10 or more";
    /**
     * Zone saved before each test and restored after it.
     */
    private TimeZone _zone;

    /** The device's geocoder: the fix is at 12 Harbor St, Cedar Harbor. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder
    {
        static String zip = "43990";

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max)
        {
            // One address at the given coordinates, so every reverse lookup on the device gives
            // the same street, city and zip.
            return Collections.singletonList(address("12", "Harbor St", "Cedar Harbor", zip, lat, lon));
        }
    }

    @Before
    public void deviceWestOfUtc()
    {
        _zone = TimeZone.getDefault();
        // Code that reads the default zone sees one behind UTC for the whole test.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreZone()
    {
        TimeZone.setDefault(_zone);
        // Resets the zip so a test that set it to null does not affect the next test.
        DeviceGeocoder.zip = "43990";
    }

    @Test
    public void fromMenuCodesAreListedAndACodeIsVerifiedAndKept() throws Exception
    {
        PromoCodesActivity a = openFromMenu("555-010-2001").get();
        // a row's details
        View v = ((ViewGroup) a.findViewById(R.id.layoutPromoCodes)).getChildAt(0);
        // A down and up pair at the same point goes to the row, then the looper runs so the
        // details dialog is shown.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dlg = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlg_coupon");
        String details = textOf(dlg.getDialog().getWindow().getDecorView());
        // The details text is passed as the failure message, so a failing run shows what the
        // dialog held.
        assertTrue(details, details.contains("Discount\n10% Off\n") && details.contains("Promo Code\nWELCOME10\nExpires\n"));
        dlg.dismiss();
        // Lower-case input is accepted, and the stored coupon gets an expiry.
        assertEquals("", apply(a, "harbor5"));
        assertNotNull(inDb(DBAdapter::getVerifiedCoupons).get(0).getExpDate());
        // In the menu list the newly applied code comes before the fetched one.
        assertEquals(HARBOR5 + "\nCedar Harbor\n" + WELCOME10 + "\nCedar Harbor\n", listText(a));
    }

    @Test
    public void fromBookTripACodeIsSelectedOrAppliedAndReturned() throws Exception
    {
        device("555-010-2002");
        // BookTripActivity fetches the fleet's codes into Common before it opens the screen
        Common.getInstance().parseCouponData(WSHelper.getInstance().getCoupons(user(), new ArrayList<String>(), "Y",
                ServerStandIn.SITE, ServerStandIn.SITE_SERVER).getRespData(), true);
        MapData map = new MapData();
        map.setFleetId("Y");
        map.setSite(ServerStandIn.SITE);
        map.setServerIP(ServerStandIn.SITE_SERVER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromoCodesActivity.class)
                .putExtra("com.norrador.taxiapp.mapdata", map).putExtra("com.norrador.taxiapp.coupon", (CouponData) null)
                .putExtra("com.norrador.taxiapp.allowselect", true);
        PromoCodesActivity a = Robolectric.buildActivity(PromoCodesActivity.class, intent).setup().get();
        assertEquals(WELCOME10 + "\nCedar Harbor\n", listText(a));
        checkBox(a, 0).performClick();
        assertTrue(checkBox(a, 0).isChecked());
        // a code applied through VerifyAndCheckPromoCode becomes the choice
        assertEquals("", apply(a, "HARBOR5"));
        assertEquals(WELCOME10 + "\nCedar Harbor\n" + HARBOR5 + "\nCedar Harbor\n", listText(a));
        // The applied code becomes the only choice, and the earlier tick is cleared.
        assertFalse(checkBox(a, 0).isChecked());
        assertTrue(checkBox(a, 1).isChecked());
        a.findViewById(R.id.btnClose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        CouponData chosen = shadowOf(a).getResultIntent().getParcelableExtra("com.norrador.taxiapp.coupon");
        // The returned coupon's request string holds the code, the amount and the stored expiry
        // formatted by Common.formatUSDate.
        assertEquals("HARBOR5 $5.00 exp. " + Common.formatUSDate(inDb(DBAdapter::getVerifiedCoupons).get(0).getExpDate()), chosen.toRequestRideString());
    }

    @Test
    public void forABookedRideTheChosenCodeIsSetOnTheTrip() throws Exception
    {
        device("555-010-2003");
        // Coupon id 0 books the ride with no coupon.
        int tripNbr = bookRide(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromoCodesActivity.class)
                .putExtra("com.norrador.taxiapp.tripnbr", tripNbr).putExtra("com.norrador.taxiapp.allowselect", true);
        PromoCodesActivity a = Robolectric.buildActivity(PromoCodesActivity.class, intent).setup().get();
        waitFor(() -> listText(a).equals(WELCOME10 + "\nCedar Harbor\n"));
        checkBox(a, 0).performClick();
        a.findViewById(R.id.btnUpdate).performClick();
        // Waits until the server's trip carries the chosen code's id.
        waitFor(() -> Integer.valueOf(2).equals(_server.trip(tripNbr).get("CouponId")));
        // Two seconds of looper time let the screen's timed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == Activity.RESULT_OK);
        assertTrue(tripInDb(tripNbr).getCouponDataJSON().contains("\"CouponCode\":\"WELCOME10\""));
        // the ride's coupon is read back from the DB as the choice
        PromoCodesActivity again = Robolectric.buildActivity(PromoCodesActivity.class, intent).setup().get();
        // Row 0's box is ticked from the coupon stored on the trip.
        assertTrue(checkBox(again, 0).isChecked());
    }

    @Test
    public void anEmptyHeldOrExpiredCodeIsRefused() throws Exception
    {
        PromoCodesActivity a = openFromMenu("555-010-2004").get();
        // Apply starts disabled while the code field is empty.
        assertFalse(a.findViewById(R.id.btnApplyPromo).isEnabled());
        int asked = Collections.frequency(_server.requests(), "VerifyPromoCodeReturnData");
        // A code already in the list is refused on the phone; the count check shows no
        // VerifyPromoCodeReturnData request went out.
        assertEquals("Code has already been applied.", apply(a, "welcome10"));
        assertEquals(asked, Collections.frequency(_server.requests(), "VerifyPromoCodeReturnData"));
        assertEquals("This promo code has expired.", apply(a, "SPRING3"));
        // A refused code leaves the verified-coupon table empty.
        assertTrue(inDb(DBAdapter::getVerifiedCoupons).isEmpty());
        assertEquals(WELCOME10 + "\nCedar Harbor\n", listText(a));
    }

    @Test
    public void aFetchLaterReplacesTheListAndDropsACodeUsedSince() throws Exception
    {
        ActivityController<PromoCodesActivity> c = openFromMenu("555-010-2005");
        assertEquals("", apply(c.get(), "HARBOR5"));
        c.get().findViewById(R.id.btnClose).performClick();
        // Takes the first screen through its full teardown before the ride is booked.
        c.pause().stop().destroy();
        // HARBOR5 is used on a ride, and the screen is opened again once the fix is old
        int tripNbr = bookRide(1);
        // Polls the trip status up to ten times until the server's record has a TripDiscount.
        for (int i = 0; i < 10 && !_server.trip(tripNbr).containsKey("TripDiscount"); i++)
            WSHelper.getInstance().getTripStatus(tripNbr, ServerStandIn.SITE_SERVER);
        assertEquals(5.0, (Double) _server.trip(tripNbr).get("TripDiscount"), 0);
        // Four minutes of looper time age the earlier fix, so the reopened screen fetches again,
        // and the new list drops the used code from the verified table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        PromoCodesActivity a = openFromMenu("555-010-2005").get();
        waitFor(() -> inDb(DBAdapter::getVerifiedCoupons).isEmpty());
        assertEquals(WELCOME10 + "\nCedar Harbor\n", listText(a));
    }

    @Test
    public void aFixWithoutAPostalCodeIsLookedUpAtTheServer() throws Exception
    {
        // With no postal code from the geocoder, the screen must ask the server for the address.
        DeviceGeocoder.zip = null;
        openFromMenu("555-010-2006");
        assertTrue(_server.requests().contains("GetReverseGeocodeAddresses"));
    }

    private static void device(String phone)
    {
        Application app = RuntimeEnvironment.getApplication();
        DBUserData user = user();
        user.setUserPhone(phone);
        user.setSignupComplete(true);
        saveUser(user);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** BaseActivity's menu item, then the device's fix; returns once the codes are listed. */
    private static ActivityController<PromoCodesActivity> openFromMenu(String phone) throws Exception
    {
        device(phone);
        // setup takes the activity through create, start and resume.
        ActivityController<PromoCodesActivity> c = Robolectric.buildActivity(PromoCodesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PromoCodesActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(40.1021);
        loc.setLongitude(-81.8985);
        loc.setAccuracy(10);
        LocationManager mgr = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivers a fix at fixed coordinates with 10 m accuracy to the location manager's
        // listeners.
        shadowOf(mgr).simulateLocation(loc);
        // Returns once the progress dialog is gone and the fetched list shows the first code.
        waitFor(() -> c.get().getFragmentManager().findFragmentByTag("dlg_progress") == null
                && listText(c.get()).contains(WELCOME10));
        return c;
    }

    /** Types the code and taps Apply; returns the message shown, or "" once it was applied. */
    private static String apply(PromoCodesActivity a, String code) throws Exception
    {
        ((EditText) a.findViewById(R.id.txtPromoCode)).setText(code);
        a.findViewById(R.id.btnApplyPromo).performClick();
        // Either an error dialog appears or the field is cleared, which marks an applied code.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("dlg_ok") != null
                || ((EditText) a.findViewById(R.id.txtPromoCode)).getText().length() == 0);
        DialogFragment ok = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlg_ok");
        if (ok != null) {
            String msg = shadowOf((AlertDialog) ok.getDialog()).getMessage().toString();
            // Dismissing and idling leave no dlg_ok behind for the next call to find.
            ok.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            return msg;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));  // "Applied", then the list again
        return "";
    }

    private static String listText(PromoCodesActivity a)
    {
        return textOf(a.findViewById(R.id.layoutPromoCodes));
    }

    private static String textOf(View v)
    {
        StringBuilder sb = new StringBuilder();
        // Checkbox captions and empty text are skipped; text is collected depth-first, one line
        // per view.
        if (v instanceof TextView && !(v instanceof CheckBox) && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(textOf(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static CheckBox checkBox(PromoCodesActivity a, int row)
    {
        // The checkbox inside the given row of the promo list.
        return (CheckBox) ((ViewGroup) a.findViewById(R.id.layoutPromoCodes)).getChildAt(row).findViewById(R.id.cbSelectPromoCode);
    }

    /** A ride now with Harbor Yellow Cab, booked and saved as BookTripActivity does. */
    private static int bookRide(int couponId)
    {
        DBUserData user = user();
        BookTripData data = new BookTripData("Rae Lind", user.getUserPhone());
        data.setFleetId("Y");
        data.setSite(ServerStandIn.SITE);
        data.setServerIP(ServerStandIn.SITE_SERVER);
        data.setPickupAddr(address("100", "Depot St", "Cedar Harbor", "43990", 40.1000, -81.9000));
        data.setDropAddr(address("900", "Airport Rd", "Cedar Harbor", "43992", 40.0750, -81.8650));
        // The id that the booking sends for the coupon, with 0 meaning none.
        data.setCouponId(couponId);
        // Only the phone's digits are passed; no payment token is given.
        int tripNbr = bookTrip(data, Common.getDigits(user.getUserPhone()), null);
        TripData booked = data.getReservation();
        // The booking's error text is the failure message if the reservation did not succeed.
        assertTrue(booked.getErrorMsg(), booked.isSuccess());
        return tripNbr;
    }
}
