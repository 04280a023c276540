/*
 * Drives MainActivity under Robolectric and checks the screens and dialogs its buttons open, the
 * order of its start-up prompts, and how an active ride found at start-up is polled and opened on
 * the map. Each test reaches MainActivity through startMain, which signs a user up in the DB, runs
 * SplashActivity, waits for its version check, and then builds MainActivity from the intent the
 * splash started. The base class helpers click views, press dialog buttons and pop started intents
 * from the activity's queue. Each pop consumes one start, so a test checks each screen opened in
 * the order it was opened.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.MapActivity;
import com.norrador.taxiapp.premium.activity.PaymentActivity;
import com.norrador.taxiapp.premium.activity.SplashActivity;
import com.norrador.taxiapp.premium.activity.StreetHailActivity;
import com.norrador.taxiapp.premium.activity.TripListActivity;
import com.norrador.taxiapp.premium.data.BookTripData;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.standin.ServerStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the home screen's buttons, its start-up prompts and its polling of active rides. */
public class HomeJobsTest extends JobTestBase
{
    @Test
    public void buttonsOpenTheMapMyRidesAndStreetHail() throws Exception
    {
        MainActivity main = startMain();

        click(main, R.id.btnGetMeNow);
        Intent map = next(main, MapActivity.class);
        // Ride Now opens the map with no date extra. That extra is how the map tells a later ride
        // apart.
        assertFalse(map.hasExtra("com.norrador.taxiapp.date"));

        // Ride Later: a date and time, then the map with it
        click(main, R.id.btnGetMeLater);
        AlertDialog picker = dialog(main, "dlg_date_time");
        Calendar later = Calendar.getInstance();
        // Two days ahead puts 14:30 on the picked day after the present moment, whatever the
        // test's clock reads.
        later.add(Calendar.DAY_OF_MONTH, 2);
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(later.get(Calendar.YEAR),
                later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker1);
        // The hour is given in 24-hour form and read back below as HOUR_OF_DAY.
        time.setCurrentHour(14);
        time.setCurrentMinute(30);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        Calendar when = (Calendar) next(main, MapActivity.class).getSerializableExtra("com.norrador.taxiapp.date");
        // Only the day of year is compared, so the year is not checked.
        assertEquals(later.get(Calendar.DAY_OF_YEAR), when.get(Calendar.DAY_OF_YEAR));
        assertEquals(14, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));

        click(main, R.id.btnRepeatTrip);
        next(main, TripListActivity.class);

        // Street Hail needs a card: without one it offers to add one
        click(main, R.id.btnStreetHail);
        press(dialog(main, "dlg_card_required"), DialogInterface.BUTTON_POSITIVE);
        next(main, PaymentActivity.class);
        // Once addCard has written a card row to the DB, the second Street Hail tap skips the card
        // dialog.
        addCard("visa-4242", "");
        click(main, R.id.btnStreetHail);
        next(main, StreetHailActivity.class);

        click(main, R.id.imgInfoIcon);
        assertTrue(dialog(main, "dlg_street_hail_info").isShowing());
    }

    @Test
    public void startUpPromptsComeOneAtATime() throws Exception
    {
        DBUserData user = user();
        user.setCardsDeleted(true);
        saveUser(user);
        // This is a static field, so it must be set before startMain creates the activity that
        // reads it.
        setStatic("_bShowNoGPSDlg", true);
        // Turning location mode off in the secure settings makes the device report location as
        // disabled, which leads to the GPS prompt.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        MainActivity main = startMain();

        // the removed-cards notice shows once: its flag is cleared in the DB
        assertNotNull(dialog(main, "dlg_cards_removed"));
        // The GPS prompt is not yet added while the cards notice is up, which shows the prompts
        // come one at a time.
        assertNull(main.getFragmentManager().findFragmentByTag("dlg_gps_disabled"));
        assertFalse(user().isCardsDeleted());
        // Add Card with no verified phone and profile: the profile notice, then the next prompt
        dialog(main, "dlg_cards_removed").findViewById(R.id.btnAddCard).performClick();
        // idle() sleeps first so any background work can post its result, then runs it.
        idle();
        press(dialog(main, "dlg_profile_incomplete"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog gps = dialog(main, "dlg_gps_disabled");
        press(gps, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // the New Year page, as doNextTask shows it in its dates; OK goes on to the next task
        Method show = MainActivity.class.getDeclaredMethod("showNewYearsDlg");
        show.setAccessible(true);
        show.invoke(main);
        idle();
        AlertDialog newYear = dialog(main, "dlg_new_years");
        assertEquals("file:///android_asset/new_years.html",
                shadowOf((android.webkit.WebView) newYear.findViewById(R.id.webView1)).getLastLoadedUrl());
        newYear.findViewById(R.id.btnOK).performClick();
        idle();
        assertFalse(newYear.isShowing());
    }

    @Test
    public void anActiveRideIsPolledAndOpensOnTheMap() throws Exception
    {
        int tripNbr = bookAtServer();
        MainActivity main = startMain();
        // Advancing the looper clock 1.6 s lets MainActivity's delayed polling work fire. waitFor
        // then runs the status reply until the map is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // peek leaves the intent queued, so next() below still finds it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent map = next(main, MapActivity.class);
        assertEquals(tripNbr, map.getIntExtra("com.norrador.taxiapp.tripnbr", 0));
        MapData data = map.getParcelableExtra("com.norrador.taxiapp.mapdata");
        assertEquals(MapData.DisplayType.TRIP, data.getDisplayType());
        assertTrue(_server.requests().contains("GetTripStatus"));
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // The trip row's status now matches the status the server holds for that trip, so polling
        // wrote the reply to the DB.
        assertEquals(_server.trip(tripNbr).get("Status"), db.getTripInfo(tripNbr).getStatus());
        db.close();

        // Ride Now with that ride active asks first
        click(main, R.id.btnGetMeNow);
        AlertDialog ask = dialog(main, "dlg_active_ride");
        // The question names the active ride's pickup street that bookAtServer set.
        assertTrue(shadowOf(ask).getMessage().toString().contains("12 Harbor St"));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        next(main, MapActivity.class);
    }

    // ------------------------------------------------------------------ helpers

    static DBUserData signedUp()
    {
        DBUserData user = user();
        user.setSignupComplete(true);
        user.setUserFirstName("Rita");
        user.setUserLastName("Moreno");
        user.setUserPhone("5550001234");
        saveUser(user);
        // Granting fine location keeps a permission request from being one of the start-up
        // prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return user;
    }

    /** Launches as the app does: Splash checks the version, then opens Main. */
    static MainActivity startMain() throws Exception
    {
        signedUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // user() reads the DB fresh each loop. The splash stamps this time once its version check
        // has run.
        waitFor(() -> user().getLastVersionCheckMillis() > 0);
        // Three seconds of looper time covers the splash's wait before it opens the next screen;
        // LaunchTest sees that wait end between 2.9 s and 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = next(splash, MainActivity.class);
        // Robolectric does not launch the started intent itself, so Main is built here with the
        // splash's intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static void idle() throws Exception
    {
        // The real-time sleep gives background threads time to post to the main looper before
        // idle() runs what is queued.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Books a ride now at 12 Harbor St through the app's booking call and keeps it as BookTrip does. */
    static int bookAtServer()
    {
        Address pkup = new Address(Locale.US);
        pkup.setAddressLine(0, "12 Harbor St");
        pkup.setLocality("Cedar Harbor");
        pkup.setAdminArea("OH");
        pkup.setPostalCode("43990");
        pkup.setLatitude(40.1021);
        pkup.setLongitude(-81.8985);
        BookTripData book = new BookTripData("Rita Moreno", "5550001234");
        book.setPickupAddr(pkup);
        book.setFleetId("Y");
        book.setSite(ServerStandIn.SITE);
        book.setServerIP(ServerStandIn.SITE_SERVER);
        // A null card token books the ride without card payment, so no tip data or payment token
        // goes into the trip row.
        return bookTrip(book, "5550001234", null);
    }

    static void setStatic(String name, boolean value) throws Exception
    {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        // The receiver is null because the field is static. The boolean is boxed, so the field
        // must be a static boolean or Boolean.
        f.set(null, value);
    }
}
